/*
 * Tests drive the converter's window through its real AWT and Swing controls. Each test opens the
 * app with open(), finds controls by label text and position with all(), and clicks them on the
 * event dispatch thread. Modal dialogs go through shown() and choose(): the click is queued
 * without waiting, so the test thread can poll for the dialog while it blocks the event thread.
 * extract() waits for the run's output on the console, and close() disposes every window after
 * each test. Exit runs in a child JVM, since the test expects it to end its process with status 0.
 */
package pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterUIAppTest {

	/**
	 * Each test gets a fresh folder, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started in a child JVM by exit(): opens the program and clicks File > Exit.
	 */
	public static void main(String[] args) throws Exception {
		click(button(open(), "Exit", 0));
	}

	static Frame open() throws Exception {
		ConverterUIApp.main(new String[0]);
		// The empty task returns only after the work queued before it has run, so the window built
		// by main is shown before the frames are scanned.
		EventQueue.invokeAndWait(() -> {});
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && frame.getTitle().equals("Crysis 3 .PAK Extractor"))
				return frame;
		throw new AssertionError("no window");
	}

	static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents())
				found.addAll(all(child, type));
		return found;
	}

	static AbstractButton button(Frame frame, String text, int index) {
		// Matches follow depth-first tree order, so Browse 0 is the pak input and Browse 1 the
		// output folder, as the text field checks confirm; a missing index throws.
		return all(frame, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).toList().get(index);
	}

	static void click(AbstractButton button) throws Exception {
		EventQueue.invokeAndWait(button::doClick);
	}

	/**
	 * Clicks the button, waits for the window it shows holding a component of the type, and returns that component.
	 */
	static <T> T shown(AbstractButton button, Class<T> type) throws Exception {
		// invokeAndWait would hang here, because a modal dialog keeps doClick from returning on
		// the event thread.
		EventQueue.invokeLater(button::doClick);
		// Up to 100 checks 100 ms apart, about 10 seconds; the sleep sits in the update step, so
		// the first check runs at once.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && !all(w, type).isEmpty())
					return all(w, type).get(0);
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static JFileChooser choose(AbstractButton browse, File file) throws Exception {
		JFileChooser chooser = shown(browse, JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			// This closes the dialog as approved, so the app's handler reads the selected file.
			chooser.approveSelection();
		});
		// Lets the handler finish after the dialog returns, before callers read the text fields.
		EventQueue.invokeAndWait(() -> {});
		return chooser;
	}

	/**
	 * Clicks Extract, checks that the window is free while dec.exe runs, and returns the console once the run has ended.
	 */
	static String extract(Frame frame) throws Exception {
		TextArea console = all(frame, TextArea.class).get(0);
		click(button(frame, "Extract", 0));
		// This is the text the handler leaves once doClick returns; anything the run prints
		// arrives later.
		assertEquals("Something went wrong \nDid you select corrent file?", console.getText());
		// A blank line marks the end of the run; on timeout the text is returned anyway, and the
		// caller's assertions report it.
		for (int i = 0; i < 100 && !console.getText().contains("\n\n"); i++)
			Thread.sleep(100);
		return console.getText();
	}

	File pak() throws Exception {
		File pak = tmp.newFile("level.pak");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pak))) {
			for (String name : new String[] { "a.txt", "objects/b.cgf" }) {
				zip.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name as bytes, so the check on objects/b.cgf can
				// compare contents after extraction.
				zip.write(name.getBytes());
			}
		}
		return pak;
	}

	@After
	public void close() {
		// Disposed windows stop showing, so the next test's open() and shown() cannot match them.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void start() throws Exception {
		assertTrue(open().isShowing());
	}

	@Test
	public void browsePak() throws Exception {
		Frame frame = open();
		File pak = tmp.newFile("level.pak");
		JFileChooser chooser = choose(button(frame, "Browse", 0), pak);
		assertTrue(chooser.getFileFilter().accept(pak));
		assertFalse(chooser.getFileFilter().accept(new File("level.txt")));
		assertEquals(pak.getAbsolutePath(), all(frame, JTextField.class).get(0).getText());
	}

	@Test
	public void browseOutputFolder() throws Exception {
		Frame frame = open();
		choose(button(frame, "Browse", 1), tmp.getRoot());
		assertEquals(tmp.getRoot().getAbsolutePath(), all(frame, JTextField.class).get(1).getText());
	}

	@Test
	public void extract() throws Exception {
		Frame frame = open();
		File out = tmp.newFolder("out");
		choose(button(frame, "Browse", 0), pak());
		choose(button(frame, "Browse", 1), out);
		String console = extract(frame);
		assertTrue(console, console.contains("a.txt") && console.contains("objects/b.cgf"));
		assertTrue(console, console.contains("Output Successfull of 'level.pak.zip'"));
		// The output is named after the input with .zip added, placed in the chosen folder.
		try (ZipFile zip = new ZipFile(new File(out, "level.pak.zip"))) {
			assertEquals(2, zip.size());
			assertEquals("objects/b.cgf", new String(zip.getInputStream(zip.getEntry("objects/b.cgf")).readAllBytes()));
		}
		// newFile creates an empty file, which makes the run fail.
		choose(button(frame, "Browse", 0), tmp.newFile("bad.pak"));
		console = extract(frame);
		assertFalse(console, console.contains("Output Successfull"));
		assertTrue(console, console.endsWith("\nSomething went wrong \nDid you select corrent file?"));
	}

	@Test
	public void extractWithNothingSelected() throws Exception {
		Frame frame = open();
		click(button(frame, "Extract", 0));
		assertTrue(all(frame, TextArea.class).get(0).getText().startsWith("Error: Please make sure corrent file(s) input/output"));
	}

	@Test
	public void extractWithoutOutputFolder() throws Exception {
		Frame frame = open();
		// A relative path, resolved against the test JVM's working directory; the finally block
		// removes it so a later run cannot see it.
		File zip = new File("level.pak.zip");
		try {
			choose(button(frame, "Browse", 0), pak());
			assertTrue(extract(frame).endsWith("In the folder where where this file was executed."));
			assertTrue(zip.isFile());
		} finally {
			zip.delete();
		}
	}

	@Test
	public void exit() throws Exception {
		// Uses the same java binary and classpath, so the child runs this class's main.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ConverterUIAppTest.class.getName()).inheritIO().start();
		try {
			// waitFor returns false on timeout, and destroyForcibly then stops a child that is
			// still running.
			assertTrue(child.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			child.destroyForcibly();
		}
	}

	@Test
	public void about() throws Exception {
		JOptionPane pane = shown(button(open(), "About this App", 0), JOptionPane.class);
		assertTrue(pane.getMessage().toString().contains("This app extreact .PAK files from CRYSIS 3."));
		assertEquals("About me", ((Dialog) pane.getTopLevelAncestor()).getTitle());
	}
}
