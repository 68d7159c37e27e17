/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.norrero.app;

public abstract class BaseStubA {

}
