package tv.justin.error;

/**
 * Error that indicates that the requested variant (or media quality) is not available.
 */
public class VariantNotAvailableError extends BaseError
{
    private final String variant;

    /**
     * variantId can be null when no variant was selected, giving "Variant [null] is not
     * available."
     */
    public VariantNotAvailableError(String variantId)
    {
        super(String.format("Variant [%s] is not available.", variantId), null);
        this.variant = variantId;
    }

    @Override
    public String describe()
    {
        return String.format("Variant: %s\n", variant);
    }

}
