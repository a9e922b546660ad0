/*
 * Checked exception with no state of its own, declared by the class loader's lookup methods.
 */
package PrireDex.PeakPerformance.ClassLoader.Exception;

public class NotSupportTypeException extends Exception 
{
    private static final long serialVersionUID = 1L;

}
