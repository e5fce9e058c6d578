/*
 * Tests PdfOptimize with JUnit 4 against a two-page sample PDF, and each test builds its own
 * instance. Files are written to a per-test temporary folder. Saved output is read back as
 * ISO-8859-1 text so that PDF markers can be found with startsWith and contains. The helper read
 * loads a written file, and saved stores the document in memory and returns its bytes as text.
 */
package com.obbetra.pola;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfOptimizeTest
{
	// Two pages, the embedded TrueType font /Sample and a 2x2 DeviceGray image
	static final String SAMPLE = "src/test/resources/sample.pdf";

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards, so output files
	 * from different tests never collide.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static String read(File file) throws Exception
	{
		// ISO-8859-1 maps each byte to exactly one char, so binary streams survive intact and
		// ASCII keys stay searchable.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	static String saved(PdfOptimize pdf)
	{
		// A failed in-memory save fails the calling test here, before getPdf could return stale or
		// null bytes.
		assertTrue(pdf.saveInMemory());
		return new String(pdf.getPdf(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void licenceRefusesKey()
	{
		assertFalse(PdfOptimize.setLicenseKey("ANY-KEY"));
		assertFalse(PdfOptimize.getLicenseIsValid());
	}

	@Test
	public void productVersionAndCmsEngine()
	{
		assertEquals("4.8.0.0", PdfOptimize.getProductVersion());
		assertTrue(PdfOptimize.setCMSEngine("None"));
		// The test expects "None" to be accepted as a CMS engine and "LittleCMS" to be refused.
		assertFalse(PdfOptimize.setCMSEngine("LittleCMS"));
	}

	@Test
	public void opensFileAndReportsMissingOne()
	{
		assertEquals(2, new PdfOptimize(SAMPLE, "").getPageCount());
		PdfOptimize pdf = new PdfOptimize();
		assertFalse(pdf.open("missing.pdf", ""));
		assertEquals(2, pdf.getErrorCode());
		// A null password is accepted like "", and this successful open resets the error code left
		// by the failed one.
		assertTrue(pdf.open(SAMPLE, null));
		assertEquals(0, pdf.getErrorCode());
	}

	@Test
	public void opensBytes() throws Exception
	{
		assertEquals(2, new PdfOptimize(Files.readAllBytes(new File(SAMPLE).toPath()), "").getPageCount());
	}

	@Test
	public void closeNeedsOpenDocument()
	{
		PdfOptimize pdf = new PdfOptimize(SAMPLE, "");
		assertTrue(pdf.close());
		// Nothing is open after the first close, so this call fails with code 1 and the page count
		// reads 0.
		assertFalse(pdf.close());
		assertEquals(1, pdf.getErrorCode());
		assertEquals(0, pdf.getPageCount());
	}

	@Test
	public void savesEncryptedOnlyWithPassword()
	{
		String out = new File(dir.getRoot(), "locked.pdf").getPath();
		assertTrue(new PdfOptimize(SAMPLE, "").saveAs(out, "user", "owner", 4));
		PdfOptimize pdf = new PdfOptimize();
		// The file was saved with user and owner passwords and the value 4, so an empty password
		// fails with code 4 while "user" opens it.
		assertFalse(pdf.open(out, ""));
		assertEquals(4, pdf.getErrorCode());
		assertTrue(pdf.open(out, "user"));
		assertEquals(2, pdf.getPageCount());
		// no passwords: written unencrypted, even from an encrypted input
		String plain = new File(dir.getRoot(), "plain.pdf").getPath();
		assertTrue(pdf.saveAs(plain, "", "", 0));
		assertTrue(pdf.open(plain, ""));
	}

	@Test
	public void savedBytesOpenAgain()
	{
		PdfOptimize pdf = new PdfOptimize(SAMPLE, "");
		// getPdf is null until saveInMemory has run.
		assertNull(pdf.getPdf());
		assertTrue(pdf.saveInMemory());
		// The saved bytes go straight back into openMem, which replaces the open document.
		assertTrue(pdf.openMem(pdf.getPdf(), ""));
		assertEquals(2, pdf.getPageCount());
	}

	@Test
	public void savesVersionInfoAndLinearized()
	{
		PdfOptimize pdf = new PdfOptimize(SAMPLE, "");
		assertTrue(pdf.setVersion("1.7"));
		assertTrue(pdf.setInfoEntry("Title", "Quarterly Report"));
		pdf.setLinearize(true);
		String text = saved(pdf);
		assertTrue(text.startsWith("%PDF-1.7"));
		assertTrue(text.contains("/Title (Quarterly Report)"));
		assertTrue(text.contains("/Linearized"));
	}

	@Test
	public void linearizesFile() throws Exception
	{
		File out = new File(dir.getRoot(), "linear.pdf");
		// The static call reads one file and writes another without needing an instance.
		assertTrue(PdfOptimize.linearizeFile(SAMPLE, "", out.getPath(), "", null, 0));
		assertTrue(read(out).contains("/Linearized"));
	}

	@Test
	public void listsFontsAndImages() throws Exception
	{
		PdfOptimize pdf = new PdfOptimize(SAMPLE, "");
		File fonts = new File(dir.getRoot(), "fonts.log");
		File images = new File(dir.getRoot(), "images.log");
		assertTrue(pdf.listFonts(fonts.getPath()));
		assertTrue(pdf.listImages(images.getPath()));
		assertEquals("Sample TrueType embedded\n", read(fonts));
		assertEquals("2x2 8 DeviceGray ASCIIHexDecode\n", read(images));
		// A directory path cannot be written as a log file, so listFonts returns false.
		assertFalse(pdf.listFonts(dir.getRoot().getPath()));
	}

	@Test
	public void renamesFont()
	{
		PdfOptimize pdf = new PdfOptimize(SAMPLE, "");
		assertTrue(pdf.renameFont("Sample", "Renamed"));
		String text = saved(pdf);
		assertTrue(text.contains("/BaseFont /Renamed"));
		// The absent "/Sample" shows that every reference was renamed, not just /BaseFont.
		assertFalse(text.contains("/Sample"));
		assertFalse(pdf.renameFont("Missing", "Other"));
	}

	@Test
	public void unembedsFont()
	{
		PdfOptimize pdf = new PdfOptimize(SAMPLE, "");
		assertTrue(pdf.unembedFont("Sample"));
		// /FontFile2 holds embedded TrueType data, so its absence shows the font was unembedded.
		assertFalse(saved(pdf).contains("/FontFile2"));
	}
}
