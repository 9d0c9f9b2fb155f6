/*
 * Quiz question with four answer strings, where answerOne is always treated as the correct one.
 * getShuffledChoices and getHelp both start from creatQuestionArrayList, which rebuilds the four
 * choices in fixed order on every call, so shuffling or filtering never disturbs the stored
 * fields. isAnswer compares a picked text against answerOne.
 */
package ir.pellavo.model.rest;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Question implements Serializable{


    private int id;
    private String title;
    private String image;
    @SerializedName(value = "answer_one")
    private String answerOne;
    @SerializedName(value = "answer_two")
    private String answerTwo;
    @SerializedName(value = "answer_three")
    private String answerThree;
    @SerializedName(value = "answer_four")
    private String answerFour;
    @SerializedName(value = "user_name")
    private String username;

    public void setAnswerFour(String answerFour) {
        this.answerFour = answerFour;
    }

    public void setAnswerOne(String answerOne) {
        this.answerOne = answerOne;
    }

    public void setAnswerThree(String answerThree) {
        this.answerThree = answerThree;
    }

    public void setAnswerTwo(String answerTwo) {
        this.answerTwo = answerTwo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getAnswerOne() {
        return answerOne;
    }

    public String getAnswerTwo() {
        return answerTwo;
    }

    public String getAnswerThree() {
        return answerThree;
    }

    public String getAnswerFour() {
        return answerFour;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Turns a relative image path into a full URL by prepending UserPicture.PREFIX to any
     * non-empty value; null or empty is returned unchanged.
     */
    public String getNormalImage() {
        if (!TextUtils.isEmpty(image)) {
            return UserPicture.PREFIX + image;
        } else {
            return image;
        }
    }

    public String getSenderName() {
        return username;
    }


    public ArrayList<String> getShuffledChoices() {
        ArrayList<String> choices = creatQuestionArrayList();
        Collections.shuffle(choices);
        return choices;
    }


    public String getAnswer() {
        return answerOne;
    }

    /**
     * String.equals only matches another String, so a CharSequence of another type such as a
     * StringBuilder returns false even with equal text; answerOne must not be null.
     */
    public boolean isAnswer(CharSequence selected) {
        return getAnswer().equals(selected);
    }

    /**
     * Returns up to two wrong choices, scanned in the order answerTwo, answerThree, answerFour,
     * skipping any equal to the answer; e.g. with A correct and B, C, D wrong it gives [B, C], and
     * if B repeats A's text it gives [C, D]. Each choice must be non-null.
     */
    public ArrayList<String> getHelp() {
        String answer = getAnswer();
        ArrayList<String> help = new ArrayList<>(4);
        int limit = 2;
        ArrayList<String> choices = creatQuestionArrayList();
        for (String s : choices) {
            if (!s.equals(answer) && limit > 0) {
                help.add(s);
                limit--;
            }
        }
        return help;
    }

    public ArrayList<String> creatQuestionArrayList() {
        ArrayList<String> choices = new ArrayList<String>(4);
        choices.add(this.answerOne);
        choices.add(this.answerTwo);
        choices.add(this.answerThree);
        choices.add(this.answerFour);
        return choices;
    }


}
