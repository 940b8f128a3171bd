package LorbeVel;

import java.util.Vector;

/**
 * Matches element paths against a pattern; parse picks one of four modes from the trimmed
 * pattern's shape.
 */
class PathMatcher
{
    private int mode;
    private ByteBuffer2 tokenBuffer = new ByteBuffer2();
    private PathPatternParser currentStep = new PathPatternParser();
    private Vector steps = new Vector();
    private Vector states = new Vector();

    public PathMatcher()
    {
        this.reset();
    }

    public void reset()
    {
        this.mode = 0;
        this.tokenBuffer.clear();
        this.currentStep.reset();
        this.steps.clear();
        this.states.clear();
    }

    public String getText()
    {
        return this.tokenBuffer.getText();
    }

    public int parse(String pattern)
    {
        this.reset();
        ByteBuffer2 temp = new ByteBuffer2();
        temp.setText(pattern);
        temp.trim();
        this.tokenBuffer.setText(pattern);
        int status = 0;

        // An empty pattern or one starting with "/" matches every element.
        if (temp.length() == 0 || temp.startsWith("/"))
        {
            this.mode = PathMatcher.MODE_EQUALS_ANY;
        }
        else if (temp.endsWith("@"))
        {
            // The untrimmed pattern is parsed, so surrounding blanks reach the step parser.
            status = this.currentStep.parse(pattern);

            if (status == 0)
            {
                this.mode = PathMatcher.MODE_EQUALS_HEAD;
            }
        }
        else if (temp.endsWith("/"))
        {
            ByteBuffer2 part = new ByteBuffer2();
            DelimitedTokenizer tkzr = new DelimitedTokenizer();
            tkzr.setInput(pattern, "/");

            while (tkzr.hasMoreTokens())
            {
                part.setText(tkzr.extractToken());
                part.trim();

                // Empty segments, as in "a//b/", are skipped; a failing step returns its status at
                // once and leaves mode at its reset value 0.
                if (part.length() > 0)
                {
                    PathPatternParser step = new PathPatternParser();
                    status = step.parse(part.getText());

                    if (status != 0)
                    {
                        return status;
                    }

                    this.steps.add(step);
                }
            }

            if (status == 0)
            {
                this.mode = PathMatcher.MODE_EQUALS_PREFIX_MULTI;
            }
        }
        else
        {
            status = this.currentStep.parse(pattern);

            // A single step without a trailing "/" may not carry both parts or a match condition;
            // such a pattern is rejected with status 1.
            if (this.currentStep.hasBothParts() || this.currentStep.hasMatch())
            {
                status = 1;
            }

            if (status == 0)
            {
                this.mode = PathMatcher.MODE_EQUALS_PREFIX_SINGLE;
            }
        }

        return status;
    }

    /**
     * In multi-step mode only the last state is checked; states are built by updateMatch and
     * extended here as each step matches.
     */
    public boolean matches(ElementState element)
    {
        if (this.mode == PathMatcher.MODE_EQUALS_ANY)
        {
            return true;
        }

        if (this.mode == PathMatcher.MODE_EQUALS_HEAD)
        {
            return this.currentStep.matchesHead(element);
        }

        if (this.mode == PathMatcher.MODE_EQUALS_PREFIX_SINGLE)
        {
            return this.currentStep.matchesPrefix(element);
        }

        if (this.mode == PathMatcher.MODE_EQUALS_PREFIX_MULTI)
        {
            if (this.states.size() == 0)
            {
                return false;
            }

            PathMatcher2 lastState = (PathMatcher2) this.states.lastElement();

            // A state with no end yet succeeds only when every step has already been consumed.
            if (lastState.getEnd() == null)
            {
                if (lastState.getLimit() >= this.steps.size())
                {
                    return true;
                }
            }
            else if (lastState.matches(element, (PathPatternParser) this.steps.get(lastState.getLimit())))
            {
                // The final step matched, so the whole path matches and no further state is
                // pushed.
                if (lastState.getLimit() == this.steps.size() - 1)
                {
                    return true;
                }

                PathMatcher2 state = new PathMatcher2();
                state.setStart(element);
                state.setLimit(lastState.getLimit() + 1);

                if (this.steps.size() > lastState.getLimit() + 1)
                {
                    state.setPathRemainder(((PathPatternParser) this.steps.get(lastState.getLimit() + 1)).getPathRemainder());
                }

                this.states.add(state);
            }

            return false;
        }

        return false;
    }

    /**
     * Only multi-step mode tracks states; a null lastMatch starts a fresh chain rooted at
     * newMatch.
     */
    public void updateMatch(ElementState lastMatch, ElementState newMatch)
    {
        if (this.mode != PathMatcher.MODE_EQUALS_PREFIX_MULTI)
        {
            return;
        }

        if (lastMatch == null)
        {
            this.states.clear();
            PathMatcher2 root = new PathMatcher2();
            root.setStart(newMatch);

            PathPatternParser step = (PathPatternParser) this.steps.get(0);
            boolean accept = false;

            // A first step with both parts or a match condition is left pending at limit 0;
            // otherwise it must match newMatch as a prefix to advance to limit 1, else no root is
            // added.
            if (step.hasBothParts() || step.hasMatch())
            {
                accept = true;
                root.setLimit(0);
            }
            else if (step.matchesPrefix(newMatch))
            {
                accept = true;
                root.setLimit(1);
            }

            if (this.steps.size() > 1)
            {
                root.setPathRemainder(((PathPatternParser) this.steps.get(1)).getPathRemainder());
            }

            if (accept)
            {
                this.states.add(root);
            }
        }
        else
        {
            for (int x = 0; x < this.states.size(); x++)
            {
                PathMatcher2 state = (PathMatcher2) this.states.get(x);

                // Closing a state drops every later state, so the stack always ends at the state
                // just closed.
                if (state.getStart() == lastMatch)
                {
                    state.setEnd(newMatch);

                    for (int y = this.states.size() - 1; y > x; y--)
                    {
                        this.states.removeElementAt(y);
                    }
                }
            }
        }
    }

    /**
     * Mode 0 (HEAD) is also the value reset leaves behind.
     */
    private static final int MODE_EQUALS_ANY = 3;
    private static final int MODE_EQUALS_PREFIX_SINGLE = 1;
    private static final int MODE_EQUALS_PREFIX_MULTI = 2;
    private static final int MODE_EQUALS_HEAD = 0;
}
