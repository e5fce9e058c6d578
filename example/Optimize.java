import com.obbetra.pola.PdfOptimize;

// Opens IN.pdf, turns Linearize on and saves it as OUT.pdf.
public class Optimize
{
	public static void main(String[] args)
	{
		PdfOptimize pdf = new PdfOptimize();
		// The third argument is the optional open password, and the empty string is used without
		// it.
		check(pdf, "open", pdf.open(args[0], args.length > 2 ? args[2] : ""));
		System.out.println(args[0] + ": " + pdf.getPageCount() + " pages");
		pdf.setLinearize(true);
		// Empty passwords write the output unencrypted.
		check(pdf, "saveAs", pdf.saveAs(args[1], "", "", 0));
		pdf.close();
	}

	// Prints the failed call and its error code, and exits.
	static void check(PdfOptimize pdf, String call, boolean ok)
	{
		if (!ok)
		{
			System.err.println(call + " failed, error code " + pdf.getErrorCode());
			System.exit(1);
		}
	}
}
