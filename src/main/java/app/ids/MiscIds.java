/*
 * Defines attribute arrays and positions into them: each array named styleableXOfN has X as its
 * first element and exactly N elements, and each index field belongs to the array whose full name,
 * OfN included, prefixes its own. A reader picks an array, then reads array[indexField] to get one
 * element. Every non-empty array is in strictly ascending numeric order, and every index field
 * lies inside its array's bounds. Several arrays share a first element and differ only in length,
 * so the OfN part of a name is what tells them apart.
 */
package app.ids;

/**
 * Styleable attribute arrays; each "...IndexN" field is position N in the array it is named after.
 */
public abstract class MiscIds {
    /**
     * Index fields must be used with their own array. This one gives styleable2130968652Of6[2] =
     * 2130968820, whereas the same position in styleable2130968652Of29 holds 2130968660, so
     * pairing it with the wrong array silently returns a different element instead of failing.
     */
    public static int styleable2130968652Of6Index2 = 2;
    /**
     * Worked read: styleable16842839Of127[1] is 16842926, the second element of the 127-long
     * array.
     */
    public static int styleable16842839Of127Index1 = 1;
    /**
     * Worked read: styleable16842754Of23[4] = 16843156, counting 16842754, 16842766, 16842960 and
     * 16843014 as positions 0 to 3.
     */
    public static int styleable16842754Of23Index4 = 4;
    /**
     * Worked read: styleable16842901Of16[12] = 2130969150, the first value after the twelve
     * smaller ones at positions 0 to 11.
     */
    public static int styleable16842901Of16Index12 = 12;
    public static int styleable2130968652Of6Index3 = 3;
    /**
     * Index fields for the 127-long array cover only positions 0, 1, 86 and 116 to 126. Here
     * styleable16842839Of127[86] is 2130969569.
     */
    public static int styleable16842839Of127Index86 = 86;
    public static int styleable16842754Of23Index5 = 5;
    public static int styleable16842901Of16Index13 = 13;
    public static int styleable2130968652Of6Index4 = 4;
    public static int styleable16842839Of127Index116 = 116;
    public static int styleable16842754Of23Index6 = 6;
    public static int styleable16842901Of16Index14 = 14;
    public static int styleable2130968652Of6Index5 = 5;
    public static int styleable16842839Of127Index117 = 117;
    public static int styleable16842754Of23Index7 = 7;
    public static int styleable16842901Of16Index15 = 15;
    public static int styleable16842839Of127Index118 = 118;
    public static int styleable16842754Of23Index8 = 8;
    public static int styleable16842839Of127Index119 = 119;
    public static int styleable16842754Of23Index9 = 9;
    /**
     * Fields with no initializer take Java's default of 0 for a static int, which is exactly
     * position 0. Every such field in this class is an Index0 field, and that match depends on
     * none of them being given another value.
     */
    public static int styleable16842927Of30Index0;
    public static int styleable16842994Of8Index0;
    public static int styleable16842839Of127Index120 = 120;
    public static int styleable16842754Of23Index10 = 10;
    public static int styleable16842927Of30Index2 = 2;
    public static int styleable16842994Of8Index1 = 1;
    public static int styleable16842839Of127Index121 = 121;
    public static int styleable16842754Of23Index11 = 11;
    public static int styleable16842927Of30Index3 = 3;
    public static int styleable16842994Of8Index2 = 2;
    public static int styleable16842839Of127Index122 = 122;
    public static int styleable16842754Of23Index12 = 12;
    public static int styleable16842927Of30Index4 = 4;
    public static int styleable16842994Of8Index3 = 3;
    public static int styleable16842839Of127Index123 = 123;
    public static int styleable16842754Of23Index13 = 13;
    public static int styleable16842927Of30Index5 = 5;
    public static int styleable16842994Of8Index4 = 4;
    public static int styleable16842839Of127Index124 = 124;
    public static int styleable16842754Of23Index14 = 14;
    public static int styleable16842927Of30Index6 = 6;
    public static int styleable16842994Of8Index5 = 5;
    public static int styleable16842839Of127Index125 = 125;
    public static int styleable16842754Of23Index15 = 15;
    public static int styleable16842927Of30Index7 = 7;
    public static int styleable16842994Of8Index6 = 6;
    public static int styleable16842839Of127Index126 = 126;
    public static int styleable16842754Of23Index16 = 16;
    public static int styleable16842927Of30Index8 = 8;
    public static int styleable16842994Of8Index7 = 7;
    public static int styleable16842754Of23Index17 = 17;
    public static int styleable16842927Of30Index9 = 9;
    /**
     * A one-element array has 0 as its only valid position; styleable2130968623Of1[0] is
     * 2130968623.
     */
    public static int styleable2130968623Of1Index0;
    public static int styleable16842754Of23Index18 = 18;
    public static int styleable16842927Of30Index10 = 10;
    public static int styleable16842754Of23Index19 = 19;
    public static int styleable16842927Of30Index11 = 11;
    public static int styleable16843033Of4Index1 = 1;
    public static int styleable16843016Of4Index0;
    public static int styleable16842754Of23Index20 = 20;
    public static int styleable16842927Of30Index12 = 12;
    public static int styleable16843033Of4Index2 = 2;
    public static int styleable16843016Of4Index1 = 1;
    public static int styleable16842754Of23Index21 = 21;
    public static int styleable16842927Of30Index13 = 13;
    public static int styleable16843033Of4Index3 = 3;
    public static int styleable16843016Of4Index2 = 2;
    public static int styleable16842754Of23Index22 = 22;
    public static int styleable16842927Of30Index14 = 14;
    public static int styleable16843016Of4Index3 = 3;
    public static int styleable16842927Of30Index15 = 15;
    public static int styleable16843074Of4Index0;
    public static int styleable16842926Of9Index1 = 1;
    public static int styleable16842927Of30Index16 = 16;
    public static int styleable16843074Of4Index1 = 1;
    public static int styleable16843015Of4Index0;
    public static int styleable16842926Of9Index5 = 5;
    public static int styleable16842927Of30Index17 = 17;
    public static int styleable16843074Of4Index2 = 2;
    public static int styleable16843015Of4Index1 = 1;
    public static int styleable16842926Of9Index7 = 7;
    public static int styleable16842927Of30Index18 = 18;
    public static int styleable16843074Of4Index3 = 3;
    public static int styleable16843015Of4Index2 = 2;
    public static int styleable16842926Of9Index8 = 8;
    public static int styleable16842927Of30Index19 = 19;
    public static int styleable16843015Of4Index3 = 3;
    public static int styleable16842927Of30Index20 = 20;
    public static int styleable16842804Of7Index0;
    public static int styleable16843126Of3Index0;
    public static int styleable16842927Of30Index21 = 21;
    public static int styleable16842804Of7Index1 = 1;
    public static int styleable16843126Of3Index2 = 2;
    public static int styleable16842927Of30Index22 = 22;
    /**
     * The 29-long array has index fields only for positions 0, 1, 2, 3, 7, 9, 10, 12 to 15, 17,
     * 20, 22 and 25 to 28. Its other positions have no named constant here.
     */
    public static int styleable2130968652Of29Index0;
    public static int styleable16842804Of7Index2 = 2;
    /**
     * This field shares its first element with styleable16842927Of30 but belongs to a different
     * array. styleable16842927Of9Index5 reads 2130968999 from the 9-long array, while position 5
     * of the 30-long one holds 2130968929.
     */
    public static int styleable16842927Of9Index0;
    public static int styleable16842927Of30Index23 = 23;
    public static int styleable2130968652Of29Index1 = 1;
    public static int styleable16842804Of7Index3 = 3;
    public static int styleable16842927Of9Index1 = 1;
    public static int styleable16842927Of30Index24 = 24;
    public static int styleable2130968652Of29Index2 = 2;
    public static int styleable16842804Of7Index4 = 4;
    public static int styleable16842927Of9Index2 = 2;
    public static int styleable2130969560Of2Index0;
    public static int styleable16842927Of30Index25 = 25;
    public static int styleable2130968652Of29Index3 = 3;
    public static int styleable16842804Of7Index5 = 5;
    public static int styleable16842927Of9Index3 = 3;
    public static int styleable2130969560Of2Index1 = 1;
    public static int styleable16842927Of30Index26 = 26;
    public static int styleable2130968652Of29Index7 = 7;
    public static int styleable16842804Of7Index6 = 6;
    public static int styleable16842927Of9Index4 = 4;
    public static int styleable16842927Of30Index27 = 27;
    public static int styleable2130968652Of29Index9 = 9;
    public static int styleable16842927Of9Index5 = 5;
    public static int styleable16842927Of30Index28 = 28;
    public static int styleable2130968652Of29Index10 = 10;
    /**
     * Three arrays start with 16842804, with lengths 7, 22 and 29. At position 1 they hold
     * 16843117, 2130968644 and 16842970 respectively, so this field belongs with the 22-long array
     * only.
     */
    public static int styleable16842804Of22Index1 = 1;
    public static int styleable16842927Of9Index6 = 6;
    public static int styleable16842930Of5Index0;
    public static int styleable16842927Of30Index29 = 29;
    public static int styleable2130968652Of29Index12 = 12;
    public static int styleable16842804Of22Index2 = 2;
    public static int styleable16842927Of9Index7 = 7;
    public static int styleable16842930Of5Index1 = 1;
    public static int styleable2130968652Of29Index13 = 13;
    public static int styleable16842804Of22Index3 = 3;
    public static int styleable16842927Of9Index8 = 8;
    public static int styleable16842930Of5Index2 = 2;
    public static int styleable16842752Of5Index0;
    public static int styleable2130968652Of29Index14 = 14;
    public static int styleable16842804Of22Index4 = 4;
    public static int styleable16842930Of5Index3 = 3;
    /**
     * Worked read: styleable16842752Of5[4] is 2130969898, the same value held by
     * AttrIds.attr2130969898.
     */
    public static int styleable16842752Of5Index4 = 4;
    public static int styleable2130968652Of29Index15 = 15;
    public static int styleable16842804Of22Index5 = 5;
    public static int styleable16842930Of5Index4 = 4;
    public static int styleable2130968652Of29Index17 = 17;
    public static int styleable16842804Of22Index6 = 6;
    public static int styleable16843436Of2Index0;
    public static int styleable16842964Of3Index0;
    public static int styleable2130968652Of29Index20 = 20;
    public static int styleable16842804Of22Index7 = 7;
    public static int styleable16843436Of2Index1 = 1;
    public static int styleable16842964Of3Index1 = 1;
    public static int styleable2130968652Of29Index22 = 22;
    public static int styleable16842804Of22Index8 = 8;
    public static int styleable16842901Of16Index0;
    public static int styleable16842964Of3Index2 = 2;
    public static int styleable2130968652Of29Index25 = 25;
    public static int styleable16842804Of22Index9 = 9;
    public static int styleable16842766Of6Index0;
    public static int styleable16842901Of16Index1 = 1;
    public static int styleable2130968652Of29Index26 = 26;
    public static int styleable16842804Of22Index10 = 10;
    public static int styleable16842766Of6Index1 = 1;
    public static int styleable16842901Of16Index2 = 2;
    public static int styleable16842960Of3Index0;
    public static int styleable2130968652Of29Index27 = 27;
    public static int styleable16842804Of22Index11 = 11;
    public static int styleable16842766Of6Index2 = 2;
    public static int styleable16842901Of16Index3 = 3;
    public static int styleable16842960Of3Index1 = 1;
    public static int styleable2130968652Of29Index28 = 28;
    public static int styleable16842804Of22Index12 = 12;
    public static int styleable16842766Of6Index3 = 3;
    public static int styleable16842901Of16Index4 = 4;
    public static int styleable16842960Of3Index2 = 2;
    public static int styleable16842804Of22Index13 = 13;
    public static int styleable16842766Of6Index4 = 4;
    public static int styleable16842901Of16Index5 = 5;
    /**
     * This field pairs with styleable16842931Of1, not with the 4-long styleable16842931Of4 that
     * shares its first element; position 0 gives 16842931 in both.
     */
    public static int styleable16842931Of1Index0;
    public static int styleable16842804Of22Index14 = 14;
    public static int styleable16842766Of6Index5 = 5;
    public static int styleable16842901Of16Index6 = 6;
    public static int styleable16842804Of22Index15 = 15;
    public static int styleable16842901Of16Index7 = 7;
    public static int styleable16843071Of1Index0;
    public static int styleable16842804Of22Index18 = 18;
    public static int styleable16842754Of23Index0;
    public static int styleable16842901Of16Index8 = 8;
    public static int styleable16842804Of22Index19 = 19;
    public static int styleable16842754Of23Index1 = 1;
    public static int styleable16842901Of16Index9 = 9;
    public static int styleable16842754Of23Index2 = 2;
    public static int styleable16842901Of16Index10 = 10;
    public static int styleable2130968652Of6Index0;
    public static int styleable16842839Of127Index0;
    public static int styleable16842754Of23Index3 = 3;
    public static int styleable16842901Of16Index11 = 11;
    /**
     * The arrays are public, static and non-final, so every reader shares one instance per field.
     * Writing to an element, or reassigning a field, changes what every other reader sees.
     */
    public static int[] styleable2130968652Of29 = {2130968652, 2130968659, 2130968660, 2130968929, 2130968930, 2130968931, 2130968932,
            2130968933, 2130968934, 2130968977, 2130968998, 2130968999, 2130969033, 2130969187, 2130969195, 2130969204,
            2130969205, 2130969212, 2130969235, 2130969262, 2130969392, 2130969540, 2130969597, 2130969606, 2130969607,
            2130969767, 2130969772, 2130969930, 2130969945};
    public static int[] styleable16842931Of1 = {16842931};
    public static int[] styleable16843071Of1 = {16843071};
    /**
     * A zero-length array: any index read on it throws ArrayIndexOutOfBoundsException. It is also
     * a separate object from emptyAttrsStyleable, so comparing the two with == gives false even
     * though both are empty.
     */
    public static int[] noAttrsStyleable = new int[0];
    /**
     * Index fields cover positions 0 and 2 to 5. Positions 0, 1, 3, 4 and 5 hold values that also
     * appear in styleable2130968652Of29; position 2, 2130968820, does not.
     */
    public static int[] styleable2130968652Of6 = {2130968652, 2130968659, 2130968820, 2130969187, 2130969772, 2130969945};
    public static int[] styleable2130969061Of2 = {2130969061, 2130969243};
    /**
     * Every position of this 8-long array has an index field, from styleable16842994Of8Index0 to
     * Index7; position 1 holds 2130968732.
     */
    public static int[] styleable16842994Of8 = {16842994, 2130968732, 2130968735, 2130969380, 2130969381, 2130969536, 2130969694,
            2130969714};
    public static int[] emptyAttrsStyleable = new int[0];
    /**
     * Index fields cover positions 1 to 3 only; position 1 holds 2130969733.
     */
    public static int[] styleable16843033Of4 = {16843033, 2130969733, 2130969927, 2130969928};
    public static int[] styleable16843074Of4 = {16843074, 2130969918, 2130969919, 2130969920};
    public static int[] styleable16842804Of7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Index fields cover positions 1 to 15, 18 and 19; position 0 has none.
     */
    public static int[] styleable16842804Of22 = {16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130969013,
            2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969037, 2130969111,
            2130969150, 2130969160, 2130969294, 2130969373, 2130969817, 2130969888};
    /**
     * Holds every value defined in AttrIds except 2130969898. For example, AttrIds.attr2130968580
     * sits at position 4 here, after 16842839, 16842926, 2130968578 and 2130968579.
     */
    public static int[] styleable16842839Of127 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
            2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
            2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
            2130968615, 2130968619, 2130968620, 2130968621, 2130968622, 2130968642, 2130968704, 2130968724, 2130968725,
            2130968726, 2130968727, 2130968728, 2130968738, 2130968739, 2130968767, 2130968778, 2130968837, 2130968838,
            2130968839, 2130968843, 2130968844, 2130968845, 2130968846, 2130968872, 2130968874, 2130968896, 2130968945,
            2130968995, 2130968996, 2130968997, 2130969001, 2130969006, 2130969026, 2130969027, 2130969030, 2130969031,
            2130969032, 2130969204, 2130969226, 2130969376, 2130969377, 2130969378, 2130969379, 2130969382, 2130969383,
            2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969569, 2130969570,
            2130969571, 2130969596, 2130969598, 2130969614, 2130969616, 2130969617, 2130969618, 2130969655, 2130969656,
            2130969657, 2130969658, 2130969724, 2130969725, 2130969782, 2130969852, 2130969854, 2130969855, 2130969856,
            2130969858, 2130969859, 2130969860, 2130969861, 2130969876, 2130969877, 2130969948, 2130969949, 2130969951,
            2130969952, 2130970004, 2130970025, 2130970026, 2130970027, 2130970028, 2130970029, 2130970030, 2130970031,
            2130970032, 2130970033, 2130970034};
    public static int[] styleable2130968623Of1 = {2130968623};
    public static int[] styleable16843016Of4 = {16843016, 2130968764, 2130968765, 2130968766};
    public static int[] styleable16843015Of4 = {16843015, 2130968729, 2130968740, 2130968741};
    public static int[] styleable2130968636Of8 = {2130968636, 2130968637, 2130968681, 2130968836, 2130969017, 2130969168, 2130969723,
            2130969899};
    public static int[] styleable16842927Of9 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968999, 2130969004, 2130969468,
            2130969689};
    public static int[] styleable16842931Of4 = {16842931, 16842996, 16842997, 16843137};
    public static int[] styleable16843436Of2 = {16843436, 16843437};
    /**
     * Five of these six values (16842766, 16842960, 16843156, 16843230 and 16843231) also appear
     * in styleable16842754Of23, at positions 1, 2, 4, 5 and 6 there.
     */
    public static int[] styleable16842766Of6 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] styleable16842754Of23 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968625, 2130968928,
            2130969219, 2130969220, 2130969548, 2130969687, 2130969954};
    /**
     * Index fields cover positions 1, 5, 7 and 8 only; position 7 holds 2130969603 and position 8
     * holds 2130969760.
     */
    public static int[] styleable16842926Of9 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969603,
            2130969760};
    /**
     * Index fields exist for positions 0 and 2; position 2 holds 2130969558.
     */
    public static int[] styleable16843126Of3 = {16843126, 16843465, 2130969558};
    public static int[] styleable2130969745Of1 = {2130969745};
    public static int[] styleable2130969560Of2 = {2130969560, 2130969567};
    public static int[] styleable16842804Of29 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968628,
            2130968629, 2130968643, 2130968651, 2130968661, 2130968813, 2130968901, 2130968988, 2130969170, 2130969185,
            2130969194, 2130969221, 2130969296, 2130969611, 2130969612, 2130969652, 2130969653, 2130969654, 2130969766,
            2130969778, 2130969997, 2130970010};
    /**
     * Position 1 repeats 16843126, the first element of styleable16843126Of3. The same value can
     * therefore sit at different positions in different arrays, and each array must be read
     * through its own index fields.
     */
    public static int[] styleable16842930Of5 = {16842930, 16843126, 16843131, 16843362, 2130969597};
    public static int[] styleable16843044Of14 = {16843044, 16843045, 16843074, 2130969693, 2130969727, 2130969780, 2130969781, 2130969783,
            2130969910, 2130969911, 2130969912, 2130969960, 2130969982, 2130969983};
    /**
     * The last four values (2130969150, 2130969160, 2130969817 and 2130969888) also appear in
     * styleable16842804Of22, at positions 16, 17, 20 and 21 there.
     */
    public static int[] styleable16842901Of16 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969150, 2130969160, 2130969817, 2130969888};
    /**
     * Positions 5 to 10 hold the run 2130968929 to 2130968934. The index fields for this array
     * cover every position from 0 to 29 except 1.
     */
    public static int[] styleable16842927Of30 = {16842927, 16843072, 2130968730, 2130968821, 2130968822, 2130968929, 2130968930,
            2130968931, 2130968932, 2130968933, 2130968934, 2130969392, 2130969394, 2130969459, 2130969469, 2130969537,
            2130969538, 2130969597, 2130969767, 2130969770, 2130969771, 2130969930, 2130969934, 2130969935, 2130969936,
            2130969937, 2130969938, 2130969939, 2130969942, 2130969943};
    /**
     * Index fields exist for positions 0 and 4 only. Position 1 holds 16842970, which is also
     * position 1 of styleable16842804Of29.
     */
    public static int[] styleable16842752Of5 = {16842752, 16842970, 2130969562, 2130969565, 2130969898};
    public static int[] styleable16842964Of3 = {16842964, 2130968661, 2130968662};
    /**
     * Each of its three positions has an index field, so styleable16842960Of3Index2 reads
     * 16842995.
     */
    public static int[] styleable16842960Of3 = {16842960, 16842994, 16842995};
}
