/*
 * Maps Iranian province names from romanized spellings to Persian, and answers membership checks
 * and substring searches over the Persian names. Each call rebuilds its table, so no state is
 * shared and calls can come in any order. getPersionName reads the map built by fillStateHashMap.
 * checkCityName and getStateNameSuggestions both read the list from getAllStateInPersian.
 */
package ir.pellavo.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CityMapHolder {


    /**
     * Matching is exact and whole-string through List.contains. A name with extra spaces, or a
     * null name, returns false.
     */
    public static boolean checkCityName(String name) {
        List<String> cityName = getAllStateInPersian();
        if (cityName.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * Keys must be given exactly as written here, mixing plain, "Ostan-e" and accented forms. For
     * example, "Ostan-e Tehran" is found but "Tehran" is not. The linked map keeps insertion
     * order, which follows the Persian list below.
     */
    private static LinkedHashMap<String, String> fillStateHashMap() {
//        Populate the Map
        LinkedHashMap<String, String> cityAndProvinceTable = new LinkedHashMap<String, String>();
        cityAndProvinceTable.put("East Azerbaijan", "آذربایجان شرقی");
        cityAndProvinceTable.put("Ostan-e Azarbayjan-e Gharbi", "آذربایجان غربی");
        cityAndProvinceTable.put("Ardabil", "اردبیل");
        cityAndProvinceTable.put("Isfahan", "اصفهان");
        cityAndProvinceTable.put("Alborz", "البرز");
        cityAndProvinceTable.put("Ostan-e Ilam", "ایلام");
        cityAndProvinceTable.put("Bushehr", "بوشهر");
        cityAndProvinceTable.put("Ostan-e Tehran", "تهران");
        cityAndProvinceTable.put("Chaharmahal and Bakhtiari", "چهار محال و بختیاری");
        cityAndProvinceTable.put("Razavi Khorasan", "خراسان رضوی");
        cityAndProvinceTable.put("Khorasan, South", "خراسان جنوبی");
        cityAndProvinceTable.put("Ostan-e Khorasan-e Shomali", "خراسان شمالی");
        cityAndProvinceTable.put("Khuzestan", "خوزستان");
        cityAndProvinceTable.put("Zanjan", "زنجان");
        cityAndProvinceTable.put("Semnān", "سمنان");
        cityAndProvinceTable.put("Sistan and Baluchestan", "سیستان و بلوچستان");
        cityAndProvinceTable.put("Fars", "فارس");
        cityAndProvinceTable.put("Ostan-e Qazvin", "قزوین");
        cityAndProvinceTable.put("Qom", "قم");
        cityAndProvinceTable.put("Ostan-e Kordestan", "کردستان");
        cityAndProvinceTable.put("Kerman", "کرمان");
        cityAndProvinceTable.put("Ostan-e Kermanshah", "کرمانشاه");
        cityAndProvinceTable.put("Kohgiluyeh and Boyer-Ahmad", "کهگیلویه و بویراحمد");
        cityAndProvinceTable.put("Golestan", "گلستان");
        cityAndProvinceTable.put("Ostan-e Gilan", "گیلان");
        cityAndProvinceTable.put("Lorestan", "لرستان");
        cityAndProvinceTable.put("Māzandarān", "مازندران");
        cityAndProvinceTable.put("Markazi", "مرکزی");
        cityAndProvinceTable.put("Hormozgan", "هرمزگان");
        cityAndProvinceTable.put("Ostan-e Hamadan", "همدان");
        cityAndProvinceTable.put("Yazd", "یزد");
        return cityAndProvinceTable;
    }


    /**
     * Builds a new map on every call and returns null when the key is missing. That includes a
     * null name, since no key is null.
     */
    public static String getPersionName(String name) {
        LinkedHashMap<String, String> cityAndProvinceTable = fillStateHashMap();
        if (cityAndProvinceTable.containsKey(name)) {
            return cityAndProvinceTable.get(name);
        }

        return null;
    }

    /**
     * Returns a new mutable list each time, so a caller may sort or trim it without affecting
     * later calls. These entries are written to match the map's values in the same order, so keep
     * the two in step when adding or renaming a province.
     */
    public static List<String> getAllStateInPersian() {

        List<String> cityAndProvinceTable = new ArrayList<>();
        cityAndProvinceTable.add("آذربایجان شرقی");
        cityAndProvinceTable.add("آذربایجان غربی");
        cityAndProvinceTable.add("اردبیل");
        cityAndProvinceTable.add("اصفهان");
        cityAndProvinceTable.add("البرز");
        cityAndProvinceTable.add("ایلام");
        cityAndProvinceTable.add("بوشهر");
        cityAndProvinceTable.add("تهران");
        cityAndProvinceTable.add("چهار محال و بختیاری");
        cityAndProvinceTable.add("خراسان رضوی");
        cityAndProvinceTable.add("خراسان جنوبی");
        cityAndProvinceTable.add("خراسان شمالی");
        cityAndProvinceTable.add("خوزستان");
        cityAndProvinceTable.add("زنجان");
        cityAndProvinceTable.add("سمنان");
        cityAndProvinceTable.add("سیستان و بلوچستان");
        cityAndProvinceTable.add("فارس");
        cityAndProvinceTable.add("قزوین");
        cityAndProvinceTable.add("قم");
        cityAndProvinceTable.add("کردستان");
        cityAndProvinceTable.add("کرمان");
        cityAndProvinceTable.add("کرمانشاه");
        cityAndProvinceTable.add("کهگیلویه و بویراحمد");
        cityAndProvinceTable.add("گلستان");
        cityAndProvinceTable.add("گیلان");
        cityAndProvinceTable.add("لرستان");
        cityAndProvinceTable.add("مازندران");
        cityAndProvinceTable.add("مرکزی");
        cityAndProvinceTable.add("هرمزگان");
        cityAndProvinceTable.add("همدان");
        cityAndProvinceTable.add("یزد");

        return cityAndProvinceTable;
    }

    public static List<String> getStateNameSuggestions(String query) {
        List<String> allStateNames = getAllStateInPersian();
        // A null or empty query returns the whole list, so an empty search box shows every
        // province.
        if (TextUtils.isEmpty(query)) {
            return allStateNames;
        }
        List<String> result = new ArrayList<>();
        for (String state : allStateNames) {
            // Plain substring test in list order. For example, "کرمان" matches both "کرمان" and
            // "کرمانشاه", and "خراسان" yields the three Khorasan entries.
            if (state.contains(query)) result.add(state);
        }
        return result;
    }
}
