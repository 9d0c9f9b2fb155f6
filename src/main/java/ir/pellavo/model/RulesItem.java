package ir.pellavo.model;

/**
 * One entry of commonQuestions.json.
 */
public class RulesItem {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
