package LorbeVel;

class SessionState extends Asn1Element
{
    public SessionState()
    {
        // Marks the element as primitive rather than constructed.
        constructed = false;
    }

    @Override
    protected void prepare()
    {
        reset();
    }
}
