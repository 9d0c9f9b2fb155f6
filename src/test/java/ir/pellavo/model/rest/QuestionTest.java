/*
 * Parses a two-question JSON array with Gson and checks the answer, help and image accessors. The
 * first question has four distinct choices, a user_name and an image path. The second has no
 * image, and its answer_two duplicates answer_one, which exercises the help's filtering.
 */
package ir.pellavo.model.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A rand_question answer read with a plain Gson, as ServiceHelper's Retrofit adapter reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    private static final String JSON = "[{\"id\":7,\"title\":\"پایتخت ایران؟\",\"image\":\"q/7.png\","
            + "\"answer_one\":\"تهران\",\"answer_two\":\"شیراز\",\"answer_three\":\"تبریز\",\"answer_four\":\"یزد\","
            + "\"user_name\":\"ali\"},{\"id\":8,\"title\":\"t\",\"answer_one\":\"a\",\"answer_two\":\"a\","
            + "\"answer_three\":\"c\",\"answer_four\":\"d\"}]";

    /**
     * JUnit creates a fresh instance per test, so each test gets its own parse. Arrays.asList
     * gives a fixed-size view of the parsed array.
     */
    private final List<Question> questions = Arrays.asList(new Gson().fromJson(JSON, Question[].class));

    @Test
    public void theFirstAnswerIsTheRightOneWhateverTheShownOrder() {
        Question question = questions.get(0);
        assertEquals("ali", question.getSenderName());
        assertEquals(new HashSet<>(Arrays.asList("تهران", "شیراز", "تبریز", "یزد")),
                new HashSet<>(question.getShuffledChoices()));
        assertTrue(question.isAnswer("تهران"));
        assertFalse(question.isAnswer("یزد"));
    }

    @Test
    public void removeTwoChoicesHelpKeepsTheRightAnswer() {
        // The help takes the first two wrong choices in answer order, here answer_two and
        // answer_three. For the second question answer_two equals answer_one, so it is skipped and
        // answer_three and answer_four are offered.
        assertEquals(Arrays.asList("شیراز", "تبریز"), questions.get(0).getHelp());
        // a wrong choice equal to the right one is not offered for removal
        assertEquals(Arrays.asList("c", "d"), questions.get(1).getHelp());
    }

    @Test
    public void onlyAQuestionWithAnImageGetsTheImageHost() {
        // The image host prefix is added to the stored path. Without an image the result stays
        // null rather than becoming the bare prefix.
        assertEquals(UserPicture.PREFIX + "q/7.png", questions.get(0).getNormalImage());
        assertNull(questions.get(1).getNormalImage());
    }
}
