/*
 * Shows a block of read-only, scrollable text in an AWT dialog with a single OK button. Pressing
 * OK or closing the window disposes the dialog. After packing, it places itself horizontally
 * centred over its owner and 30 pixels below the owner's top edge.
 */
package weka.clusterers.graphgram;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;

public class OkDialog extends Dialog implements Serializable{

	private static final long serialVersionUID = 1L;
	protected Panel panelBtns;
	Button btnOk ;

	public OkDialog(Frame owner, String title, boolean modal, String text) {
		super(owner, title, modal);

		// Gives 15 rows and 100 columns with only a vertical scroll bar, so long lines wrap
		// instead of scrolling sideways.
		TextArea area = new TextArea(text,15,100,TextArea.SCROLLBARS_VERTICAL_ONLY);
		area.setEditable(false);

		// Goes into the centre of the dialog's default BorderLayout, above the button panel.
		this.add(area);
		btnOk = new Button("OK");
		panelBtns = new Panel();

		panelBtns.add(btnOk);
		this.add(panelBtns, BorderLayout.SOUTH);

		btnOk.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e){
				dispose();
			}
		});
		// Packing comes first because centerParent uses the dialog's packed width.
		this.pack();
		centerParent(this);
	}

	/**
	 * Sets x to parentX + (parentWidth − width) / 2 and y to parentY + 30; for example, a parent
	 * at x 100 that is 800 wide and a dialog 400 wide gives x 300. A parent is required.
	 */
	public static void centerParent(Component window) {
		Rectangle b = window.getParent().getBounds();
		window.setLocation(b.x + (b.width - window.getWidth()) / 2, b.y+ 30);
	}
	
}
