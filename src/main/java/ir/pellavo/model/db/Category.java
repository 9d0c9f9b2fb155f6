/*
 * Describes a category or league, both as a Gson-parsed server object and as a row of the category
 * table. The score arrives encoded in eCategoryScore and becomes a number only through
 * EncodeUtils.decodeNumber. A fixed encoded default is used when no score is set, and sorting
 * compares the decoded scores. Identity rests on id alone, and the type field decides whether the
 * entry counts as a league. Several column-name constants let query code refer to stored fields by
 * name.
 */
package ir.pellavo.model.db;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ir.pellavo.util.EncodeUtils;

import java.io.Serializable;

@DatabaseTable(tableName = Category.TABLE_NAME)
public class Category implements Serializable, Comparable {
    public final static String TABLE_NAME = "category";
    public static final String LEVEL_COLUMN = "level";
    public static final String SCORE_COLUMN = "era";
    public static final String SORT_COLUMN = "sort";
    public static final String NAME_COLUMN = "name";
    public static final String TYPE_COLUMN = "type";
    public static final String TOP_COLUMN = "stickOnTop";
    public static final String QUESTION_COUNT_COLUMN = "questionCount";
    /**
     * Values for type. isLeague accepts LEAGUE_TYPE or the string 1; no method here checks
     * CATEGORY_TYPE.
     */
    public static final String CATEGORY_TYPE = "Category";
    public static final String LEAGUE_TYPE = "League";
    /**
     * Encoded fallback score, used whenever eCategoryScore is null or empty. It goes through
     * EncodeUtils.decodeNumber exactly like a real score.
     */
    private final String DEFAULT_CATEGORY_SCORE = "wFyP#jFgA";
    private final String RANDOM_CATEGORY_SLUG = "random";

    /**
     * Score exactly as the server sends it, still encoded. Read it through getCategoryScore for
     * the number, or getCategoryScoreEncoded for the string with the fallback applied.
     */
    @SerializedName("e_category_score")
    @DatabaseField
    private String eCategoryScore;

    @DatabaseField(id = true)
    private int id;

    /**
     * The JSON key is types, but the stored column takes the field name type, which TYPE_COLUMN
     * matches.
     */
    @SerializedName("types")
    @DatabaseField
    private String type;

    @SerializedName("league_number")
    @DatabaseField
    private int leagueNumber;

    @DatabaseField
    private int sort;

    @DatabaseField
    private String slug;

    @SerializedName("title")
    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @SerializedName("icon_code")
    @DatabaseField
    private String icon;

    @DatabaseField
    private String color;

    /**
     * Both the Java initializer and the column default are empty. A freshly built object therefore
     * agrees with a row inserted without a tag.
     */
    @DatabaseField(defaultValue = "")
    public String tag = "";

    @SerializedName("question_count")
    @DatabaseField
    private int questionCount;

    @SerializedName("min_level")
    @DatabaseField
    private int minLevel;

    @SerializedName("price")
    @DatabaseField
    private int leaguePrice;

    @SerializedName("category_league")
    @DatabaseField
    private int categoryLeague;

    @SerializedName("first_prize")
    @DatabaseField
    private int firstPrize;

    @SerializedName("second_prize")
    @DatabaseField
    private int secondPrize;

    @SerializedName("third_prize")
    @DatabaseField
    private int thirdPrize;

    @SerializedName("stick_on_top")
    @DatabaseField
    private boolean stickOnTop;

    /**
     * Has no DatabaseField annotation, so ORMLite neither stores nor reads back rate. It holds
     * only what is set in memory or parsed by Gson.
     */
    private int rate;

    /**
     * No-argument constructor that ORMLite needs to build instances before filling their fields.
     */
    public Category() {
    }

    public Category(int id, String name, String icon, String slug, String color) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.slug = slug;
        this.color = color;
    }

    public Category(int id, String name, String description, String icon, String slug, String color) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.slug = slug;
        this.color = color;
    }

    /**
     * Leaves id at 0 and both slug and type null. As a result, equals matches any other category
     * with id 0, and isRandomCategory or isLeague need slug or type set first.
     */
    public Category(String name, String icon, String color) {
        this.name = name;
        this.icon = icon;
        this.color = color;
    }

    public String getDEFAULT_CATEGORY_SCORE() {
        return DEFAULT_CATEGORY_SCORE;
    }

    public String getRANDOM_CATEGORY_SLUG() {
        return RANDOM_CATEGORY_SLUG;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getLeaguePrice() {
        return leaguePrice;
    }

    public void setLeaguePrice(int leaguePrice) {
        this.leaguePrice = leaguePrice;
    }

    public int getCategoryLeague() {
        return categoryLeague;
    }

    public void setCategoryLeague(int categoryLeague) {
        this.categoryLeague = categoryLeague;
    }

    public int getLeagueNumber() {
        return leagueNumber;
    }

    public void setLeagueNumber(int leagueNumber) {
        this.leagueNumber = leagueNumber;
    }

    public int getFirstPrize() {
        return firstPrize;
    }

    public void setFirstPrize(int firstPrize) {
        this.firstPrize = firstPrize;
    }

    public int getSecondPrize() {
        return secondPrize;
    }

    public void setSecondPrize(int secondPrize) {
        this.secondPrize = secondPrize;
    }

    public int getThirdPrize() {
        return thirdPrize;
    }

    public void setThirdPrize(int thirdPrize) {
        this.thirdPrize = thirdPrize;
    }

    public boolean isStickOnTop() {
        return stickOnTop;
    }

    public void setStickOnTop(boolean stickOnTop) {
        this.stickOnTop = stickOnTop;
    }

    public String getECategoryScore() {
        return eCategoryScore;
    }

    public void setECategoryScore(String eCategoryScore) {
        this.eCategoryScore = eCategoryScore;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Decodes the stored score, or the default when it is null or empty, so a category without a
     * score still yields a number from the same decoder.
     */
    public int getCategoryScore() {
        if (!TextUtils.isEmpty(eCategoryScore)) {
            return EncodeUtils.decodeNumber(eCategoryScore);
        } else {
            return EncodeUtils.decodeNumber(DEFAULT_CATEGORY_SCORE);
        }
    }

    /**
     * Applies the same fallback as getCategoryScore, so both methods describe the same score.
     */
    public String getCategoryScoreEncoded() {
        if (!TextUtils.isEmpty(eCategoryScore)) {
            return eCategoryScore;
        } else {
            return DEFAULT_CATEGORY_SCORE;
        }
    }

    /**
     * Case-insensitive comparison, so Random or RANDOM also qualify. slug must be non-null.
     */
    public boolean isRandomCategory() {
        return slug.equalsIgnoreCase(RANDOM_CATEGORY_SLUG);
    }

    /**
     * Requires a non-null type. Either the word League or the code 1 marks the entry as a league.
     */
    public boolean isLeague() {
        return type.equals(LEAGUE_TYPE) || type.equals("1");
    }

    /**
     * Equality uses id only, matching hashCode. Two objects with the same id but different names
     * or scores are equal and collapse into one entry in sets or maps.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) return false;

        if (object == this) {
            return true;
        }

        if (object instanceof Category) {
            return ((Category) object).getId() == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Orders by decoded score, ascending. For example, a score of 10 against 25 gives 10 - 25 =
     * -15, so the first sorts earlier. The argument must be a Category, or the cast fails.
     */
    @Override
    public int compareTo(Object another) {
        Category anotherRate = (Category) another;
        int anotherCategoryScore = anotherRate.getCategoryScore();
        return getCategoryScore() - anotherCategoryScore;
    }
}
