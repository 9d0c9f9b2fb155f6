/*
 * Immutable pair of an int id and a boxed Character, both fixed by the constructor; the Character
 * may be null.
 */
package ir.pellavo.model;

public class GuessWord {
    private Character character;
    private int id;

    public GuessWord(int id, Character character) {
        this.character = character;
        this.id = id;
    }

    public Character getCharacter() {
        return character;
    }

    public int getId() {
        return id;
    }
}
