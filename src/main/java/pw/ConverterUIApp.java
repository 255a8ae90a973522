/*
 * Builds a fixed-size Swing window where the user picks a .pak archive and an output folder, runs
 * an external dec.exe program on the archive, and streams that program's output into a text
 * console. The two Browse buttons fill the text fields, but the Extract handler rereads those
 * fields, so typed paths override browsed ones. Extract starts the process on the event thread. It
 * then hands the process's combined output to a new background thread, which appends each line,
 * waits for the exit code and reports success or failure.
 */
package pw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ConverterUIApp {

	private JFrame frmConverterAppV;
	/**
	 * One chooser serves every input browse, so it reopens in the folder last used.
	 */
	final JFileChooser fc = new JFileChooser();
	private JTextField input;
	private JTextField output;
	TextArea console;
	/**
	 * idir holds the full path of the chosen archive, ifile only its file name, and odir the
	 * output folder; Extract recomputes all three from the text fields before use.
	 */
	private String idir, ifile, odir;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ConverterUIApp window = new ConverterUIApp();
					window.frmConverterAppV.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public ConverterUIApp() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmConverterAppV = new JFrame();
		frmConverterAppV.setAlwaysOnTop(true);
		frmConverterAppV.setResizable(false);
		frmConverterAppV.setIconImage(Toolkit.getDefaultToolkit().getImage(ConverterUIApp.class.getResource("/javax/swing/plaf/metal/icons/ocean/hardDrive.gif")));
		frmConverterAppV.setTitle("Crysis 3 .PAK Extractor");
		frmConverterAppV.setBounds(100, 100, 360, 240);
		frmConverterAppV.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel = new JPanel();
		panel.setBackground(SystemColor.inactiveCaption);
		panel.setForeground(Color.BLACK);
		frmConverterAppV.getContentPane().add(panel, BorderLayout.CENTER);
		// A null layout means each component is placed by its own setBounds call, so the sizes
		// below are absolute pixels inside the 360 by 240 frame.
		panel.setLayout(null);
		JLabel lbl_input = new JLabel("Select .PAK file:");
		lbl_input.setBounds(10, 11, 95, 20);
		panel.add(lbl_input);
		JButton browseInputButton = new JButton("Browse");
		browseInputButton.setFont(new Font("Tahoma", Font.PLAIN, 10));
		browseInputButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
						"Crysis 3 .PAK Archive", "pak");
				// Only files whose extension is pak are listed.
				fc.setFileFilter(filter);
				int returnVal = fc.showOpenDialog(frmConverterAppV);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					input.setText(file.getAbsolutePath());
					idir = file.getAbsolutePath();
					ifile = file.getName();
				} 
			}
		});
		browseInputButton.setBounds(260, 11, 74, 20);
		panel.add(browseInputButton);
		JButton extractButton = new JButton("Extract");
		extractButton.setIcon(new ImageIcon(ConverterUIApp.class.getResource("/com/sun/java/swing/plaf/windows/icons/NewFolder.gif")));
		extractButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Empty fields become null. ProcessBuilder.start then throws NullPointerException
				// on the null argument, which lands in the catch below and prints the error text.
				idir = input.getText().isEmpty() ? null : input.getText();
				ifile = idir == null ? null : new File(idir).getName();
				odir = output.getText().isEmpty() ? null : output.getText();
				Process process;
				String whereput;
				try {
					// Run the external decoder; without an output folder the zip lands in the working directory
					if (odir == null) {
						// Example: input C:\games\a.pak with no output folder runs dec.exe
						// C:\games\a.pak a.pak.zip, so the zip name keeps .pak before .zip.
						process = new ProcessBuilder("dec.exe", idir, ifile+".zip").redirectErrorStream(true).start();
						whereput =  "In the folder where where this file was executed.";
					} else {
						// With output D:\out the target becomes D:\out/a.pak.zip. Merging stderr
						// into stdout lets the single reader below drain both streams.
						process = new ProcessBuilder("dec.exe", idir, odir + '/' + ifile + ".zip").redirectErrorStream(true).start();
						whereput = odir;
					}
				} catch (Exception e2) { console.setText("Error: Please make sure corrent file(s) input/output\ninput:" + idir + "\noutput:" + odir + "\nfile:" + ifile); return; }
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				// This is placeholder text, replaced by the first line the process prints or by
				// the final report.
				console.setText("Something went wrong \nDid you select corrent file?");
				// Reading runs off the event thread, so the window stays responsive while the
				// decoder works.
				new Thread(new Runnable() {
					public void run() {
						String line, total = "";
						try {
							while ((line = br.readLine()) != null) {
							  total = total + line + '\n';
							  console.setText(total);
							  // A caret position past the text length puts the caret at the end,
							  // scrolling the console to the newest line.
							  console.setCaretPosition(99999);
							}
							// readLine returns null only once the process closes its output, so
							// waitFor here mainly collects the exit code; only zero counts as
							// success.
							if (process.waitFor() == 0) {
								total = total + "\nOutput Successfull of '" + ifile + ".zip' \nto: " + whereput;
							} else {
								total = total + "\nSomething went wrong \nDid you select corrent file?";
							}
							console.setText(total);
							console.setCaretPosition(99999);
						} catch (Exception e1) {
							console.setText("Error? Not exacly sure. Maybe permisions or file opend elsewhere!");
						} finally {
							// Ends the child process on every path, including after a read error.
							process.destroy();
						}
					}
				}).start();
			}
		});
		extractButton.setBounds(230, 157, 104, 23);
		panel.add(extractButton);
		
		JLabel lbl_output = new JLabel("Output location:");
		lbl_output.setBounds(10, 42, 95, 20);
		panel.add(lbl_output);
		JButton browseOutputButton = new JButton("Browse");
		browseOutputButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This uses a fresh chooser limited to directories, so the pak filter set on the
				// input chooser does not apply here.
				JFileChooser f = new JFileChooser();
				f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = f.showSaveDialog(frmConverterAppV);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = f.getSelectedFile();
					output.setText(file.getAbsolutePath());
					odir = file.getAbsolutePath();
				} 
			}
		});
		browseOutputButton.setFont(new Font("Tahoma", Font.PLAIN, 10));
		browseOutputButton.setBounds(260, 42, 74, 20);
		panel.add(browseOutputButton);

		JLabel lblByAuthor = new JLabel("By ByteRover");
		lblByAuthor.setEnabled(false);
		lblByAuthor.setBounds(10, 161, 182, 14);
		panel.add(lblByAuthor);
		
		input = new JTextField();
		input.setBounds(103, 11, 147, 20);
		input.setColumns(10);
		panel.add(input);
		
		output = new JTextField();
		output.setColumns(10);
		output.setBounds(103, 42, 147, 20);
		panel.add(output);
		
		// This AWT TextArea is written both by the Extract handler and by the reader thread.
		console = new TextArea();
		console.setForeground(Color.GREEN);
		console.setBackground(Color.DARK_GRAY);
		console.setBounds(10, 68, 324, 83);
		panel.add(console);
		JMenuBar menu_bar = new JMenuBar();
		frmConverterAppV.setJMenuBar(menu_bar);
		JMenu ml_file = new JMenu("File");
		menu_bar.add(ml_file);
		JMenuItem mi_exit = new JMenuItem("Exit");
		mi_exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ends the JVM at once, the same as closing the window.
				System.exit(0);
			}
		});
		mi_exit.setSelectedIcon(new ImageIcon(ConverterUIApp.class.getResource("/javax/swing/plaf/metal/icons/ocean/close.gif")));
		ml_file.add(mi_exit);
		JMenu ml_about = new JMenu("About");
		menu_bar.add(ml_about);
		JMenuItem mi_about_me = new JMenuItem("About this App");
		mi_about_me.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(
						frmConverterAppV,
						"--= ByteRover =--\nThis app extreact .PAK files from CRYSIS 3.\nCompleted on 11 March 2013",
						"About me", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		ml_about.add(mi_about_me);
	}
}
