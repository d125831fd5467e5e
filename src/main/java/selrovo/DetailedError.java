/*
 * An Error whose message and cause come from the wrapped Error, with a separate description
 * returned by getDetail.
 */
package selrovo;

public class DetailedError extends Error
{
    private String desc;
    
    public DetailedError(final String desc, final Error error) {
        super(error.toString(), error);
        this.desc = desc;
    }
    
    public String getDetail() {
        return this.desc;
    }
}
