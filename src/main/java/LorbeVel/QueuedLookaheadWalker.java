package LorbeVel;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class QueuedLookaheadWalker extends SemiJoinFilter
{
    private Queue<Target> pending = new LinkedList<Target>();
    private Target saved = null;
    private boolean replaying = false;

    private boolean firstCall = true;
    private int pendingCount;
    private Target lastToken;

    public QueuedLookaheadWalker(JoinEvaluator walker)
    {
        super(walker);
    }

    // Replays queued tokens first, otherwise hands out the saved token
    private Target pollNext()
    {
        Target token;
        if (this.pendingCount > 0 && this.replaying)
        {
            token = this.pending.poll();
            --this.pendingCount;
        }
        else
        {
            token = this.saved;
            this.saved = null;
        }

        return token;
    }

    @Override
    public boolean setEnabled(boolean matched)
    {
        return this.handleBacktrack(this.lastToken, matched);
    }

    private boolean handleBacktrack(Target token, boolean matched)
    {
        if (this.isMatched())
        {
            this.pending.add(token);
            return this.joinType() == RowMode.LEFT_SEMI;
        } else if (matched)
        {
            this.pending.clear();

            this.replaying = false;
            // Keep a token that is already saved
            if (this.saved == null)
            {
                this.saved = token;
            }
        } else
        {
            this.saved = token;
            this.replaying = true;
        }

        this.pendingCount = this.pending.size();

        return !matched;
    }

    @Override
    public boolean isComplete()
    {
        return false;
    }

    @Override
    public boolean isActive()
    {
        boolean result = this.firstCall;
        this.firstCall = false;
        return result;
    }


    @Override
    public Target transform(Target t) throws Exception
    {
        Target token = this.pollNext();
        if (token == null)
        {
            token = super.transform(t);
        }

        this.lastToken = token;
        return token;
    }

    @Override
    public void collect(Target token, List<Target> traversalList) throws Exception
    {
        this.pendingCount = this.pending.size();
        this.replaying = this.pendingCount > 0;
    }
}
