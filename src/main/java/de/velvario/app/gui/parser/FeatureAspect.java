/*
 * Groups a Feature's attributes into display aspects such as age, life phase, street type or
 * infrastructure. Static tables are filled once at class load. They map each AspectKeys constant
 * to an index-ordered list of attribute keys, to an icon and to a filter key, and they map
 * attribute keys to string resources. read looks up the key list for one aspect and builds an
 * AspectAttribute per key from Feature.getProperty and the resolved text, and allFrom does this
 * for every aspect in a fixed order. AspectAttribute.normalize turns an aspect's values into
 * shares of their total, folding small shares into one misc entry.
 */
package de.velvario.app.gui.parser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.utils.SettingsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FeatureAspect {

    /**
     * Holds one attribute key with its raw string value, its parsed double and its display text.
     * Ordering uses the key alone, so a TreeSet keeps at most one attribute per key.
     */
    public static class AspectAttribute implements
            Comparable<AspectAttribute> {

        private static final String TAG = DebugVelvario
                .mkTag(AspectAttribute.class);
        private final String mKey;
        private final String mValue;
        private final String mUserText;
        private final double mDoubleValue;

        /**
         * Starts from a number and derives the raw string from it, so 0.25 becomes "0.25". Unlike
         * the string constructor, it accepts a null key.
         */
        public AspectAttribute(String key, double value, String userText) {
            mKey = key;
            mDoubleValue = value;
            mValue = String.valueOf(mDoubleValue);
            mUserText = userText;
        }

        /**
         * Normalize the data set with the specified threshold for sections;
         * shares not above the threshold are collected in a "misc" entry.
         *
         * @return normalization result
         */
        public static Set<AspectAttribute> normalize(
                Set<AspectAttribute> data, double threshold) {
            // The total uses absolute values. For example, values 6, 3 and 1 give a sum of 10.
            // With a threshold of 0.15, the shares 0.6 and 0.3 are kept, while 0.1 goes into a
            // misc entry with the text "Sonst.".
            double sum = 0;
            for (AspectAttribute a : data) {
                sum += Math.abs(a.getDoubleValue());
            }
            Set<AspectAttribute> result = new TreeSet<AspectAttribute>();
            // A zero total, from empty data or all-zero values, copies the entries unchanged
            // instead of dividing by zero.
            if (sum == 0D) {
                for (AspectAttribute a : data) {
                    result.add(new AspectAttribute(a.getKey(), a
                            .getDoubleValue(), a.getUserText()));
                }
            } else {
                final double q = 1 / sum;
                double misc = 0.;
                for (AspectAttribute a : data) {
                    // The share keeps the sign while the total does not, so a negative value gives
                    // a negative share. With a non-negative threshold that share lands in misc and
                    // lowers it, and misc is only added while it stays above 0. If a kept entry
                    // already has the key misc, the set treats the new misc entry as a duplicate
                    // and does not add it.
                    double share = a.getDoubleValue() * q;
                    if (share > threshold) {
                        result.add(new AspectAttribute(a
                                .getKey(), share, a.getUserText()));
                    } else {
                        misc += share;
                    }
                }
                if (misc > 0) {
                    result.add(new AspectAttribute("misc", misc,
                            "Sonst."));
                }
            }
            return result;
        }

        /**
         * Feature.getProperty returns "" for a missing attribute. That fails to parse, so such
         * attributes end up with a double value of 0.
         */
        AspectAttribute(String key, String value, String userText) {
            if (key == null) {
                throw new IllegalArgumentException(
                        "KEY must not be NULL");
            }
            mKey = key;
            mValue = value;
            mUserText = userText;
            mDoubleValue = parseValue();
        }

        private double parseValue() {
            final double val;
            try {
                val = Double.parseDouble(mValue);
            } catch (NumberFormatException e) {
                DebugVelvario.elog(TAG, mKey + " : " + e);
                return 0.; // HACK
            }
            return val;
        }

        public double getDoubleValue() {
            return mDoubleValue;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Value in raw form
         *
         * @return value
         */
        public String getValue() {
            return mValue;
        }

        /**
         * For example, sch_int with value 2 reads "4-6", and bev_int with value 1 reads
         * "unverändert". Any code outside the listed cases gets the first text of its range.
         */
        public String getUserText() {
            String text;
            // Infrastructure and population values are numeric codes turned into range texts; a
            // raw value that did not parse counts as 0.
            if (mKey.equals(FILTER_SCHOOL) || mKey.equals(FILTER_DOC) || mKey.equals(FILTER_SHOPPING)) {
                text = getTextForInfrastructure((int) mDoubleValue);
            } else if (mKey.equals(FILTER_POPULATION)) {
                text = getTextForPopulation((int) mDoubleValue);
            } else {
                text = mUserText;
            }
            return text;
        }

        /**
         * Infrastructure keys return the layer name registered for them in sTextMap instead of a
         * range text. All other keys, including bev_int, return the stored text.
         */
        public String getUserTextString(Context context) {
            return !(mKey.equals(FILTER_SCHOOL) || mKey.equals(FILTER_DOC) || mKey
                    .equals(FILTER_SHOPPING) || mKey.equals(FILTER_SHOPPING)) ?
                    mUserText :
                    context.getResources().getString(sTextMap.get(mKey));
        }

        /**
         * Joins hyphenated, wrapped labels into one line. For example, "Ein-\nfamilie" becomes
         * "Einfamilie". A single replace pass halves each run of double spaces.
         */
        public String getUserTextWithoutLineBreaks() {
            return mUserText.replace("\n", "").replace("-", "").replace("  ", " ");
        }

        /**
         * Comparing by key alone means two attributes with the same key and different values count
         * as equal in a TreeSet.
         */
        @Override
        public int compareTo(AspectAttribute another) {
            return getKey().compareTo(another.getKey());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AspectAttribute{");
            sb.append("mKey='").append(mKey).append('\'');
            sb.append(", mValue='").append(mValue).append('\'');
            sb.append(", mUserText='").append(mUserText).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Display texts for the population codes 0, 1 and 2, chosen by getTextForPopulation.
     */
    public static final String POP0 = "sinkend";
    public static final String POP1 = "unver\u00e4ndert";
    public static final String POP2 = "steigend";

    private static final String TAG = DebugVelvario
            .mkTag(FeatureAspect.class);
    private static final String DSL = "mul_int_0";
    private static final String VDSL = "mul_int_1";
    private static final String CABLE_ANALOG = "mul_int_2";
    private static final String CABLE_DIGITAL = "mul_int_3";

    /**
     * Each aspect maps to its attribute keys indexed from 0, which read walks in index order. The
     * attributes end up in a key-ordered TreeSet, so this index order does not decide display
     * order.
     */
    private static Map<AspectKeys, SparseArray<String>> sAspectKeyMap =
            new TreeMap<AspectKeys, SparseArray<String>>();

    static {
        // Set up attribute list
        sAspectKeyMap
                .put(AspectKeys.EW,
                        mkAttributeSet("alt_int_0", "alt_int_1",
                                "alt_int_2", "alt_int_3",
                                "alt_int_4"));
        sAspectKeyMap.put(AspectKeys.LCFAM, mkAttributeSet(
                "leb_int_0", "leb_int_1", "leb_int_2",
                "leb_int_3"));
        sAspectKeyMap.put(AspectKeys.S_TP, mkAttributeSet(
                "str_int_0", "str_int_1", "str_int_2",
                "str_int_3", "str_int_4", "str_int_5"
        ));
        sAspectKeyMap.put(AspectKeys.B_TP, mkAttributeSet(
                "geb_int_0", "geb_int_2", "geb_int_1",
                "geb_int_3"
        ));
        // The two cable keys are registered as digital before analog, so index 2 holds mul_int_3
        // and index 3 holds mul_int_2.
        sAspectKeyMap.put(AspectKeys.MULTIMEDIA, mkAttributeSet(
                DSL,
                VDSL,
                CABLE_DIGITAL,
                CABLE_ANALOG
        ));
        // miet_quote_1 is not a raw attribute. Feature.parse computes it as 100 minus miet_quote,
        // so normalizing this pair gives, for example, 0.625 and 0.375.
        sAspectKeyMap.put(AspectKeys.WOHN, mkAttributeSet(
                "miet_quote",
                "miet_quote_1"
        ));
        sAspectKeyMap.put(AspectKeys.POP, mkAttributeSet(
                "bev_int"
        ));

        // Both keys are the ones Feature.parse fills: the raw index and its derived complement.
        sAspectKeyMap.put(AspectKeys.SCORE, mkAttributeSet(
                "SIM_INDEX",
                "SIM_INDEX_COMPLEMENT"
        ));

        sAspectKeyMap.put(AspectKeys.SCHOOL, mkAttributeSet(
                "sch_int"
        ));
        sAspectKeyMap.put(AspectKeys.DOC, mkAttributeSet(
                "aer_int"
        ));
        sAspectKeyMap.put(AspectKeys.SHOP, mkAttributeSet(
                "ein_int"
        ));
        sAspectKeyMap.put(AspectKeys.SCORE, mkAttributeSet(
                "SIM_INDEX",
                "SIM_INDEX_COMPLEMENT"
        ));

        // There is no icon for DSL, so resolveDrawableId falls back to the launcher icon for it.
        TreeMap<AspectKeys, Integer> drawableMap =
                new TreeMap<AspectKeys, Integer>();
        drawableMap.put(AspectKeys.EW, R.drawable.alter);
        drawableMap.put(AspectKeys.POP,
                R.drawable.bevoelkerungsentwicklung);
        drawableMap.put(AspectKeys.LCFAM,
                R.drawable.lebensphase);
        drawableMap.put(AspectKeys.MULTIMEDIA,
                R.drawable.dsl);
        drawableMap.put(AspectKeys.S_TP,
                R.drawable.strassentyp);
        drawableMap.put(AspectKeys.B_TP,
                R.drawable.haeuser);
        drawableMap.put(AspectKeys.SCORE,
                R.drawable.sim);
        drawableMap.put(AspectKeys.SCHOOL,
                R.drawable.school);
        drawableMap.put(AspectKeys.DOC,
                R.drawable.doc);
        drawableMap.put(AspectKeys.SHOP,
                R.drawable.shop);
        drawableMap.put(AspectKeys.WOHN,
                R.drawable.wohnung_haeuser);
        // A static final field may be assigned by name in an earlier static block. This is its
        // only assignment.
        sDrawableMap = drawableMap;
    }

    // Key - string ressources
    private static Map<String, Integer> sTextMap = new TreeMap<String, Integer>();
    private static final String E_WP_0014 = "alt_int_0";
    private static final String E_WP_1524 = "alt_int_1";
    private static final String E_WP_2549 = "alt_int_2";
    private static final String E_WP_5064 = "alt_int_3";
    private static final String E_WP_65 = "alt_int_4";
    private static final String LCFA_MP_1 = "leb_int_0";
    private static final String LCFA_MP_2 = "leb_int_1";
    private static final String LCFA_MP_3 = "leb_int_2";
    private static final String LCFA_MP_4 = "leb_int_3";
    /**
     * getFilterKey hands these out per aspect. For grouped aspects they are the common stem of the
     * attribute keys (alt_int for alt_int_0 to alt_int_4). For single-key aspects they equal the
     * attribute key.
     */
    private static final String FILTER_AGE = "alt_int";
    private static final String FILTER_MULTIMEDIA = "mul_int";
    private static final String FILTER_STREET = "str_int";
    private static final String FILTER_BUILDING = "geb_int";
    private static final String FILTER_LIVING = "leb_int";
    public static final String FILTER_DOC = "aer_int";
    public static final String FILTER_SCHOOL = "sch_int";
    public static final String FILTER_SHOPPING = "ein_int";
    public static final String FILTER_POPULATION = "bev_int";
    /**
     * Range texts for infrastructure codes 0 to 3, chosen by getTextForInfrastructure.
     */
    public static final String INFR_0 = "0";
    public static final String INFR_1 = "1-3";
    public static final String INFR_2 = "4-6";
    public static final String INFR_3 = "mehr als 6";

    /**
     * For example, code 2 gives "4-6". Any code outside 0 to 3, including a negative one, gives
     * "0".
     */
    public static String getTextForInfrastructure(int value) {
        String s;
        switch (value) {
            case 0:
                s = INFR_0;
                break;
            case 1:
                s = INFR_1;
                break;
            case 2:
                s = INFR_2;
                break;
            case 3:
                s = INFR_3;
                break;
            default:
                s = INFR_0;
                break;
        }
        return s;
    }

    /**
     * For example, code 2 gives "steigend". Any code outside 0 to 2 gives "sinkend".
     */
    public static String getTextForPopulation(int value) {
        String s;
        switch (value) {
            case 0:
                s = POP0;
                break;
            case 1:
                s = POP1;
                break;
            case 2:
                s = POP2;
                break;
            default:
                s = POP0;
                break;
        }
        return s;
    }

    private static final String S_TP_HAUP = "str_int_0";
    private static final String S_TP_NEVI = "str_int_1";
    private static final String S_TP_NEWE = "str_int_2";
    private static final String S_TP_ANWO = "str_int_3";
    private static final String S_TP_VERK = "str_int_4";
    private static final String S_TP_FUSS = "str_int_5";
    private static final String B_TP_EINZWEI = "geb_int_0";
    private static final String B_TP_RH_DP = "geb_int_1";
    private static final String B_TP_MEHR = "geb_int_2";
    private static final String B_TP_HOCH = "geb_int_3";
    private static final String FILTER_WOHN = "miet_quote";
    public static final String WOHN1 = "miet_quote";
    public static final String WOHN2 = "miet_quote_1";
    private static final String H_HP_E = "HHpE";
    private static final String H_HP_M = "HHpM";

    public static final String SIM_INDEX = "SIM_INDEX";

    public static final String SIM_INDEX_COMPLEMENT = "SIM_INDEX_COMPLEMENT";

    private static final TreeMap<AspectKeys, Integer> sDrawableMap;

    /**
     * There are no entries for SCORE or DSL, so getFilterKey returns null for those two.
     */
    private static Map<AspectKeys, String> sFilterMap;

    /**
     * Index i holds entries[i], so ("a", "b") gives 0 to "a" and 1 to "b". Contiguous indices let
     * read fetch keys with get(i) from 0 to size minus 1.
     */
    private static SparseArray<String> mkAttributeSet(
            String... entries) {
        SparseArray<String> res = new SparseArray<String>();
        for (int i = 0; i < entries.length; i++) {
            res.put(i, entries[i]);
        }
        return res;
    }

    static {
        // Static initializers run in textual order, and sTextMap is created by its declaration
        // above. Moving this block before that declaration would let the initializer replace the
        // filled map with an empty one.
        sTextMap.put(E_WP_0014, R.string.EWp0014);
        sTextMap.put(E_WP_1524, R.string.EWp1524);
        sTextMap.put(E_WP_2549, R.string.EWp2549);
        sTextMap.put(E_WP_5064, R.string.EWp5064);
        sTextMap.put(E_WP_65, R.string.EWp65);

        sTextMap.put(LCFA_MP_1, R.string.LCFAMp1);
        sTextMap.put(LCFA_MP_2, R.string.LCFAMp2);
        sTextMap.put(LCFA_MP_3, R.string.LCFAMp3);
        sTextMap.put(LCFA_MP_4, R.string.LCFAMp4);
        // Strassentypen
        sTextMap.put(S_TP_HAUP, R.string.STpHAUP);
        sTextMap.put(S_TP_NEVI, R.string.STpNEVI);
        sTextMap.put(S_TP_NEWE, R.string.STpNEWE);
        sTextMap.put(S_TP_ANWO, R.string.STpANWO);
        sTextMap.put(S_TP_VERK, R.string.STpVERK);
        sTextMap.put(S_TP_FUSS, R.string.STpFUSS);

        // Wohntypen
        sTextMap.put(B_TP_EINZWEI, R.string.BUILDING_A);
        sTextMap.put(B_TP_RH_DP, R.string.BUILDING_B);
        sTextMap.put(B_TP_MEHR, R.string.BUILDING_C);
        sTextMap.put(B_TP_HOCH, R.string.BUILDING_D);
        sTextMap.put(WOHN1, R.string.leaser);
        sTextMap.put(WOHN2, R.string.owner);

        // Multimedia
        sTextMap.put(DSL, R.string.LCTVDSLp0);
        sTextMap.put(VDSL, R.string.LCTVDSLp1);
        sTextMap.put(CABLE_ANALOG, R.string.LCTVDSLp2);
        sTextMap.put(CABLE_DIGITAL, R.string.LCTVDSLp3);
        sTextMap.put(SIM_INDEX, R.string.sim_index);

        // Demography
        sTextMap.put(FILTER_POPULATION, R.string.layer_demography);

        // Schools
        sTextMap.put(FILTER_SCHOOL, R.string.layer_schools);

        // Doctors
        sTextMap.put(FILTER_DOC, R.string.layer_doctors);


        // Supermarkets
        sTextMap.put(FILTER_SHOPPING, R.string.layer_supermarkets);


        // SCORE and DSL get no filter key here.
        sFilterMap = new TreeMap<AspectKeys, String>();
        sFilterMap.put(AspectKeys.EW, FILTER_AGE);
        sFilterMap.put(AspectKeys.LCFAM,
                FILTER_LIVING);
        sFilterMap.put(AspectKeys.S_TP, FILTER_STREET);
        sFilterMap.put(AspectKeys.B_TP, FILTER_BUILDING);
        sFilterMap.put(AspectKeys.MULTIMEDIA,
                FILTER_MULTIMEDIA);
        sFilterMap.put(AspectKeys.WOHN, FILTER_WOHN);
        sFilterMap.put(AspectKeys.POP, FILTER_POPULATION);
        sFilterMap.put(AspectKeys.DOC, FILTER_DOC);
        sFilterMap.put(AspectKeys.SCHOOL, FILTER_SCHOOL);
        sFilterMap.put(AspectKeys.SHOP, FILTER_SHOPPING);
    }

    public static String getFilterKey(AspectKeys aspectKey) {
        return sFilterMap.get(aspectKey);
    }

    /**
     * Returns the live SparseArray shared by all callers. It is null for DSL, which has no key
     * list.
     */
    public static SparseArray<String> getDefinedValueKeys(
            AspectKeys key) {
        return sAspectKeyMap.get(key);
    }

    /**
     * Looks resources up by the given key name. A hit without a string value keeps the key itself.
     * The TypedValue is reused for every key, so after a miss the stored text is whatever string
     * an earlier lookup left, or "null" if there was none.
     */
    private static Map<String, String> resolve(Context context, Set<String> keys) {
        final TypedValue value = new TypedValue();
        Map<String, String> res = new TreeMap<String, String>();
        for (String key : keys) {
            try {
                context.getResources().getValue(key, value, false);
                res.put(
                        key,
                        (value.string == null ? key : String
                                .valueOf(value.string)));
            } catch (Resources.NotFoundException e) {
                DebugVelvario.elog(TAG, e);
                res.put(key, String.valueOf(value.string));
            }
        }
        return res;
    }

    /**
     * Holds the AspectKeys name passed to read, which also selects the icon.
     */
    private String mAspectKey;

    /**
     * Keyed by attribute key, so a second read on the same instance adds nothing for keys already
     * present, and the first values stay.
     */
    private final Set<AspectAttribute> mAttributes =
            new TreeSet<AspectAttribute>();

    private String mTitle;

    private double mIndexRating;

    public final String getAspectKey() {
        return mAspectKey;
    }

    /**
     * The key must name an AspectKeys constant, or valueOf throws IllegalArgumentException. A
     * constant without a key list, such as DSL, leaves aspectKeySet null, and the loop below fails
     * on it.
     */
    public final void read(Context context, Feature feature,
            String aspectKeyStr, String title) {
        SparseArray<String> aspectKeySet = sAspectKeyMap
                .get(AspectKeys.valueOf(aspectKeyStr));
        if (aspectKeyStr == null) {
            throw new IllegalArgumentException(
                    "Unknown aspect key");
        }
        mAspectKey = aspectKeyStr;

        // Copies the feature's SIM_INDEX, which stays 0 when the feature's parse failed before
        // reading it.
        mIndexRating = feature.getIndexRating();
        for (int i = 0; i < aspectKeySet.size(); i++) {
            String key = aspectKeySet.get(i);
            // Takes the localized label when the key has a string resource, or else the key
            // itself.
            String text = resolveUserText(context, key);
            AspectAttribute a = new AspectAttribute(key,
                    feature.getProperty(key), text);
            mAttributes.add(a);
        }

        mTitle = title;
    }

    /**
     * sTextMap holds attribute keys only, and no AspectKeys name is among them, so this returns
     * mAspectKey unchanged. The display title comes from getTitle instead.
     */
    public String resolveName(Context context) {
        return resolveUserText(context, mAspectKey);
    }

    public Drawable resolveDrawable(Context context) {
        return FeatureAspect.getDrawable(context, this);
    }

    /**
     * For example, "DSL" has no drawable and gets the launcher icon, as does a null key. A name
     * outside AspectKeys throws IllegalArgumentException from valueOf.
     */
    public static int resolveDrawableId(String aspectKey) {
        // default
        int res = R.drawable.ic_launcher;
        if (aspectKey != null) {
            Integer drawable = sDrawableMap.get(
                    AspectKeys.valueOf(aspectKey));
            if (drawable != null) {
                res = drawable;
            }
        }
        return res;
    }

    public static Drawable resolveDrawable(Context context,
            String aspectKey) {
        return context.getResources().getDrawable(
                resolveDrawableId(aspectKey));
    }

    /**
     * For example, "alt_int_0" gives the text of R.string.EWp0014, while an unregistered key comes
     * back as given.
     */
    public static String resolveUserText(Context context, String key) {
        Integer id = sTextMap.get(key);

        if (id != null) {
            String aspectName = context.getString(id);
            if (aspectName != null) {
                key = aspectName;
            }
        }
        return key;
    }

    /**
     * Builds one aspect per call to from, in the listed display order. The similarity index comes
     * first and appears only while the filter setting is active. The German titles are passed
     * through unchanged.
     */
    public static List<FeatureAspect> allFrom(
            Context context, Feature feature) {
        List<FeatureAspect> res = new ArrayList<FeatureAspect>();
        if (SettingsUtils.isFilterActive(context)) {
            res.add(from(context,
                    feature,
                    AspectKeys.SCORE.getSettingsKey(),
                    "\u00c4hnlichkeitsindex"));
        }
        res.add(from(context, feature, AspectKeys.EW
                .getSettingsKey(), "Alter"));
        res.add(from(context, feature,
                AspectKeys.LCFAM.getSettingsKey(),
                "Lebensphase"));
        res.add(from(context, feature,
                AspectKeys.WOHN.getSettingsKey(),
                "Anteil Wohnungen/H\u00e4user"));
        res.add(from(context, feature,
                AspectKeys.S_TP.getSettingsKey(),
                "Wohnlage/Stra\u00dfentyp"));
        res.add(from(context, feature,
                AspectKeys.B_TP.getSettingsKey(),
                "Geb\u00e4udeart"));
        res.add(from(context, feature,
                AspectKeys.MULTIMEDIA
                        .getSettingsKey(), "Multimedia"));
        res.add(from(context, feature,
                AspectKeys.SCHOOL.getSettingsKey(),
                "Schulen"));
        res.add(from(context, feature,
                AspectKeys.DOC.getSettingsKey(),
                "\u00c4rzte"));
        res.add(from(context, feature,
                AspectKeys.SHOP.getSettingsKey(),
                "Superm\u00e4rkte"));
        res.add(from(context, feature,
                AspectKeys.POP.getSettingsKey(),
                "Bev\u00f6lkerungsentwicklung"));
        return res;
    }

    /**
     * A new instance per call keeps attributes of different aspects and features apart, since read
     * only adds to the set.
     */
    public static FeatureAspect from(Context context,
            Feature feature, String aspectKey, String title) {
        FeatureAspect res = new FeatureAspect();
        res.read(context, feature, aspectKey, title);
        return res;
    }

    /**
     * Returns the aspect's own set, so callers that change it change this aspect.
     */
    public Set<AspectAttribute> getAttributes() {
        return mAttributes;
    }

    public static Drawable getDrawable(Context context,
            FeatureAspect aspect) {
        return resolveDrawable(context, aspect.mAspectKey);
    }

    public double getIndexRating() {
        return mIndexRating;
    }

    /**
     * Overrides the rating that read copied from the feature.
     */
    public void setIndexRating(double mIndexRating) {
        this.mIndexRating = mIndexRating;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * TreeMaps keyed by these constants iterate in declaration order, because enums compare by
     * ordinal.
     */
    public enum AspectKeys {

        SCORE, // Sim
        EW, // Altersverteilung
        LCFAM, // Lebensphase
        S_TP,
        MULTIMEDIA,
        WOHN, // Wohnung oder Haus
        B_TP,
        DSL,
        SCHOOL,
        DOC,
        SHOP,
        POP;

        /**
         * Returns name(), so the result goes back through AspectKeys.valueOf in read and
         * resolveDrawableId.
         */
        public String getSettingsKey() {
            return name();
        }
    }

}
