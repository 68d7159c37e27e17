/* Stand-in for the push SDK's MsgDO (the SDK itself is not served): what a message's status report carries. */
package com.alibaba.sdk.android.push.oldagoo.common;

public class MsgDO {
    public String msgIds;
    public String extData;
    public String messageSource;
    public String msgStatus;
    public String reportStr;
    public String fromPkg;
    public String fromAppkey;
    public boolean isStartProc;
    public boolean notifyEnable;
    public String errorCode;
}
