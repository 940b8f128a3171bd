package LorbeVel;

/**
 * Callback receiving one named value per result.
 */
interface ResultListener3
{
	public void onResult(NamedValue memberValue);
}
