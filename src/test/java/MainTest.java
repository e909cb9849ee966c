/*
 * Drives Main end to end: each test writes a source file into a temporary folder, then User.play
 * constructs Main while a helper thread answers its dialogs, first with the source and then with
 * the output file. The tests then check the file proposed by the second chooser, the messages
 * shown and the bytes written. Main's constructor must return once its dialogs are done, since
 * play waits on it before stopping the helper.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Plays the user on its own thread until new Main() returns: answers each file dialog with
    // the next file (or cancels it), notes and closes each message.
    static class User extends Thread
    {
	File answers[];
	int answer_idx = 0;
	List<File> proposed = new ArrayList<>();
	List<Object> messages = new ArrayList<>();
	/**
	 * Volatile so the helper thread sees the flag that the test thread sets after new Main()
	 * returns.
	 */
	volatile boolean done = false;

	static User play(File... answers) throws Exception
	{
	    User user = new User();
	    user.answers = answers;
	    user.start();
	    try
	    {
		// Blocks the test thread while Main's dialogs are open; the helper answers them meanwhile.
		new Main();
	    }
	    finally
	    {
		// The finally block stops the helper even if Main throws, and join makes the recorded
		// lists complete before the test reads them.
		user.done = true;
		user.join();
	    }
	    return user;
	}

	public void run()
	{
	    try
	    {
		while (!done)
		{
		    // Swing components are touched only on the event thread, so each poll runs there and
		    // then waits 50 ms.
		    SwingUtilities.invokeAndWait(this::answer);
		    Thread.sleep(50);
		}
	    }
	    catch (Exception ex)
	    {
		throw new RuntimeException(ex);
	    }
	}

	void answer()
	{
	    for (Window w : Window.getWindows())
	    {
		if (!(w instanceof JDialog) || !w.isShowing()) continue;
		Component c = ((JDialog)w).getContentPane().getComponent(0);
		if (c instanceof JFileChooser)
		{
		    JFileChooser fc = (JFileChooser)c;
		    // Records the file the chooser preselected before replacing it, so a test can check
		    // the proposed output name.
		    proposed.add(fc.getSelectedFile());
		    if (answer_idx < answers.length)
		    {
			fc.setSelectedFile(answers[answer_idx++]);
			fc.approveSelection();
		    }
		    else fc.cancelSelection();
		}
		else if (c instanceof JOptionPane)
		{
		    messages.add(((JOptionPane)c).getMessage());
		    // Closes the message without picking an option.
		    w.dispose();
		}
	    }
	}
    }

    @Test
    public void savesTheBytesOfEachHexRunAsBin() throws Exception
    {
	File src = tmp.newFile("prog.a99");
	// Hex runs after '>' become bytes in any case: ">0A1b" gives 0A 1B, ">c3D" gives C3 and drops
	// the odd last digit, the TEXT line adds nothing, and ">12>34" gives 12 34.
	Files.writeString(src.toPath(), "START\tDATA >0A1b,>ff7F\n\tBYTE >c3D lone digit\n\tTEXT 'FACE'\n\tDATA >12>34\n");
	File bin = new File(tmp.getRoot(), "prog.bin");
	User user = User.play(src, bin);
	// Index 1 is the second chooser, which should propose the source name with a .bin suffix.
	assertEquals("prog.bin", user.proposed.get(1).getName());
	assertEquals(Arrays.asList(), user.messages);
	assertArrayEquals(new byte[] { 0x0A, 0x1B, (byte)0xFF, 0x7F, (byte)0xC3, 0x12, 0x34 }, Files.readAllBytes(bin.toPath()));
    }

    @Test
    public void aSourceOverflowingTheBufferIsReportedAndItsFirst32768BytesSaved() throws Exception
    {
	File src = tmp.newFile("big.a99");
	// 32770 digit pairs make 32770 bytes, two more than the 32768 that are kept.
	Files.writeString(src.toPath(), "DATA >" + "A5".repeat(32770));
	File bin = new File(tmp.getRoot(), "big.bin");
	User user = User.play(src, bin);
	assertEquals(1, user.messages.size());
	assertTrue(user.messages.get(0).toString().startsWith("big.a99: "));
	byte expected[] = new byte[32768];
	Arrays.fill(expected, (byte)0xA5);
	assertArrayEquals(expected, Files.readAllBytes(bin.toPath()));
    }

    @Test
    public void aFailedSaveIsReported() throws Exception
    {
	File src = tmp.newFile("prog.a99");
	// The parent folder does not exist, so the save fails; the source is empty.
	File bin = new File(tmp.getRoot(), "missing/prog.bin");
	User user = User.play(src, bin);
	assertEquals(1, user.messages.size());
	assertFalse(bin.exists());
    }
}
