/*
 * A checked exception that carries a numeric error code along with its message.
 */
package jp.synotia.sdk;

class SquareException extends Exception
{
    private static final long serialVersionUID = 1L;
    private int mErrorCode;

    public SquareException(int code, String errorMessage)
    {
        super(errorMessage);
        mErrorCode = code;
    }

    public SquareException(String errorMessage)
    {
        // -1 marks an error that has no specific code.
        this(-1, errorMessage);
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

}
