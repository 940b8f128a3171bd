package LorbeVel;

/**
 * One stream of a connection, under its stream id; the two low bits of the id tell who opened
 * it and whether it runs both ways (see ObjectCache).
 */
class StreamEntry
{
    final StreamHost owner;
    final long id;

    StreamEntry(StreamHost owner, long id)
    {
        this.owner = owner;
        this.id = id;
    }
}
