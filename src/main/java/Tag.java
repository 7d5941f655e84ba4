/**
 * Holds a byte kind and a label that starts as null.
 */
public class Tag
{
    byte kind;
    String label;

    public Tag()
    {
        label = null;
    }
}
