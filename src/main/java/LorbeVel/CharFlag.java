package LorbeVel;

/**
 * An immutable record holding a character with negation and repeat flags.
 */
class CharFlag
{
    private boolean negated;
    private boolean repeatable;
    private char character;
    
    public CharFlag(final char character, final boolean negated, final boolean repeatable) {
        this.character = character;
        this.repeatable = repeatable;
        this.negated = negated;
    }
    
    public char getChar() {
        return this.character;
    }
    
    public boolean isRepeatable() {
        return this.repeatable;
    }
    
    public boolean isNegated() {
        return this.negated;
    }
}
