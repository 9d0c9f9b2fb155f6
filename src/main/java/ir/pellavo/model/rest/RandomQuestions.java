/*
 * Serializable holder for a match's question list, so the whole list travels as one object.
 */
package ir.pellavo.model.rest;

import java.io.Serializable;
import java.util.List;

/**
 * The questions of one match, as the master player sends them to the other.
 */
public class RandomQuestions implements Serializable {
    /**
     * Null until setQuestionList is called.
     */
    private List<Question> questionList;

    public List<Question> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<Question> questionList) {
        this.questionList = questionList;
    }
}
