/*
 * Single no-argument callback run when an answer is reported correct.
 */
package ir.pellavo.ui.Listener;

public interface GuessAnswerListener {
    public void onCorrectAnswer();
}
