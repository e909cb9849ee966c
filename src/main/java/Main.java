/*
 * Asks for an assembly source file, collects every byte written as hex digit pairs after a '>'
 * marker, then asks where to save those bytes as a binary file. Reading and saving run in that
 * order inside the constructor and share one buffer and its fill count.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main
{
    public static String APPLICATION_NAME = "Asm2Bin v. 0.1";

    public static void main(String args[])
    {
	new Main();
    }

    public Main()
    {
	JFileChooser fc = new JFileChooser();
	fc.setFileFilter(new FileNameExtensionFilter("Assembly Source Files", "a99"));
	fc.setMultiSelectionEnabled(false);
	fc.setCurrentDirectory(new File("."));
	if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
	{
	    // Holds at most 32768 bytes; one more pair overflows the array and goes to the read error
	    // handler.
	    byte buf[] = new byte[32768];
	    int buf_idx = 0;
	    File file = fc.getSelectedFile();
	    try (FileReader fr = new FileReader(file))
	    {
		int c = fr.read();
		while (c != -1)
		{
		    // A '>' marker is followed by a run of hex digit pairs, one byte each
		    if (c == '>')
		    {
			String ByteStr = "";
			c = fr.read();
			// A lone trailing digit is dropped when the run ends.
			while ((c != -1) && (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f'))))
			{
			    ByteStr += Character.toString((char)c);
			    if (ByteStr.length() == 2)
			    {
				int b = Integer.parseInt(ByteStr, 16);
				// "FF" parses to 255 and becomes -1, which is stored as the byte 0xFF.
				if (b > 127) b -= 256;
				buf[buf_idx] = (byte)b;
				buf_idx++;
				ByteStr = "";
			    }
			    c = fr.read();
			}
		    }
		    // A run already read the character that ends it, which may be the next '>'.
		    else c = fr.read();
		}
	    }
	    catch (Exception ex)
	    {
		// Error
		JOptionPane.showMessageDialog(null, file.getName() + ": " + ex.getMessage(), APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
		ex.printStackTrace();
	    }
	    // Saving is still offered after a read error, with the bytes collected up to that point.
	    String fname = file.getName();
	    int fname_l = fname.lastIndexOf(".");
	    // "prog.a99" becomes "prog.bin", and a name without a dot is kept as it is.
	    if (fname_l != -1) fname = fname.substring(0, fname_l) + ".bin";
	    fc.setSelectedFile(new File(fname));
	    fc.setFileFilter(new FileNameExtensionFilter("Binary Files",  "bin"));
	    fc.setMultiSelectionEnabled(false);
	    if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
	    {
		file = fc.getSelectedFile();
		try (FileOutputStream fos = new FileOutputStream(file))
		{
		    fos.write(buf, 0, buf_idx);
		}
		catch (Exception ex)
		{
		    // Error
		    JOptionPane.showMessageDialog(null, ex.getMessage(), APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
		    ex.printStackTrace();
		}
	    }
	}
    }
}
