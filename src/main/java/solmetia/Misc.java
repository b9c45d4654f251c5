/*
 * Panel for the web settings: parent proxy address and port, GIF compression level and JPEG
 * quality. The constructor builds the layout and loads the current values from RCodes. Apply
 * checks the inputs, writes them back to RCodes, asks RCodes.mainPool to close its connections
 * when the pool exists, and then saves through IniReader.saveMisc. Text fields select their
 * contents when they gain focus.
 */
package solmetia;

import telvabex.Localiser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lib.IniReader;
import lib.RCodes;

/**
Miscellaneous web settings panel
*/
public class Misc extends JPanel implements ActionListener, FocusListener
{
  // JPEG quality choices, percent
  private static final String[] pictQualChoice = {"100","90","70","50","30","10","0"};
  // GIF compression levels
  private static final String[] GIFCompChoice =
    {  "Original", "Good",
      "Medium","Low" };

  /**
   * Made editable below, so the user may type a value that is not in pictQualChoice; Apply checks
   * it with RCodes.isPercValid.
   */
  private JComboBox cmbPictQual=new JComboBox(pictQualChoice);
  private JLabel lblPictQual=new JLabel("JPEG quality, %",javax.swing.JLabel.LEFT);
  private JTextField txtProxyPort = new JTextField("",4);
  private JLabel lblProxyAddr=new JLabel("Parent proxy address:",javax.swing.JLabel.LEFT);
  private JLabel lblProxyPort=new JLabel("Parent proxy port:",javax.swing.JLabel.LEFT);
  private JTextField txtProxyAddr = new JTextField("");

  private JLabel lblGIFQual=new JLabel("GIF quality",javax.swing.JLabel.LEFT);
  /**
   * The selected index, not the label, is what is stored: Apply sends it as a string, and the
   * constructor selects the index from RCodes.getGIFCompression.
   */
  private JComboBox cmbGIFComp=new JComboBox(GIFCompChoice);

  
  private JButton btnApply=new JButton("Apply");


/**
Default constructor
*/
public Misc()
 {
   // Misc panel-------------------
   Font ff = Localiser.getFont(Localiser.COM);
   setLayout(new BorderLayout());
   setFont(ff);
   
   // Only five cells are filled (address label, address field and three rows), so the rest of the
   // 8 rows on Mac OS X, or 10 elsewhere, stay empty and act as spacing.
   JPanel data=new JPanel(new GridLayout(
                                  RCodes.MAC_OS_X ? 8:10,1));
   data.setBorder(javax.swing.BorderFactory.createTitledBorder("web settings"));

   data.setFont(ff);
   lblProxyAddr.setFont(ff);
   lblProxyPort.setFont(ff);
   txtProxyAddr.setFont(ff);
   txtProxyAddr.setHorizontalAlignment(javax.swing.JTextField.LEFT);   
   txtProxyPort.setFont(ff);
   txtProxyPort.setHorizontalAlignment(javax.swing.JTextField.RIGHT);   
   
   lblPictQual.setFont(ff);
   cmbPictQual.setFont(ff);
   
   lblGIFQual.setFont(ff);
   cmbGIFComp.setFont(ff);
   
   txtProxyAddr.addFocusListener(this);
   txtProxyPort.addFocusListener(this);
   
   data.add(lblProxyAddr);
   data.add(txtProxyAddr);
   
   {
     // This row, and the two below, override getInsets to give 2 pixels at the top and 1 pixel on
     // the right.
     java.awt.Container row=new JPanel(new java.awt.BorderLayout(0,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(2,0,0,1);};
      };
     
     row.add(lblProxyPort,java.awt.BorderLayout.WEST);
     row.add(txtProxyPort,java.awt.BorderLayout.EAST);
     data.add(row);
   }
   
   txtProxyAddr.setToolTipText("parent proxy address");
   txtProxyPort.setToolTipText("parent proxy port");
   lblProxyAddr.setToolTipText("parent proxy settings");
   lblProxyPort.setToolTipText("parent proxy settings");
   
   {
     java.awt.Container row=new JPanel(new java.awt.BorderLayout(0,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(2,0,0,1);};
      };
      
      row.add(cmbGIFComp,java.awt.BorderLayout.EAST);
      row.add(lblGIFQual,java.awt.BorderLayout.WEST);
      data.add(row);
    }
    
    
    
    {
      java.awt.Container row=new JPanel(new java.awt.BorderLayout(0,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(2,0,0,1);};
      };
      row.add(cmbPictQual,java.awt.BorderLayout.EAST);
      row.add(lblPictQual,java.awt.BorderLayout.WEST);
      
      // The JPEG combo takes the GIF combo's preferred size, so the two line up on the right edge.
      cmbPictQual.setPreferredSize(new Dimension(
               cmbGIFComp.getPreferredSize().width,
               cmbGIFComp.getPreferredSize().height
               ));
      cmbPictQual.setEditable(true);
      data.add(row);
    }

    {
      // The Apply button sits in SOUTH of the outer panel, outside the titled "web settings" box.
      java.awt.Container row=new JPanel(new java.awt.BorderLayout());
      row.add(btnApply,java.awt.BorderLayout.EAST);
      add(row,java.awt.BorderLayout.SOUTH);
    }
    add(data,java.awt.BorderLayout.CENTER);
    // line up parameters
    cmbPictQual.setSelectedItem(Integer.toString(RCodes.getJpegQValue()));
    
    // The port field is filled only when the stored port is not 0, so it stays empty when no
    // parent proxy is set.
    txtProxyAddr.setText(RCodes.getParentProxyAddress());
    if(RCodes.getParentProxyPort()!=0)
      txtProxyPort.setText(Integer.toString(RCodes.getParentProxyPort()));
      
    cmbGIFComp.setSelectedIndex(RCodes.getGIFCompression());

    btnApply.addActionListener(this);
    btnApply.setActionCommand("Apply");
    btnApply.setToolTipText("To make changes active press Apply button");
}


  ///////////////////////
  // focus listener //
///////////////////////

  public void focusGained(FocusEvent f)
  {
    Component c=f.getComponent();
    Class aCls=c.getClass();
    // Only the two proxy fields register this listener; the editable JPEG combo does not.
    if(aCls==JTextField.class)
      ((JTextField)c).selectAll();    
  }

  public void focusLost(FocusEvent f)
  {
    
  }
  
  /////////////////////////////////////////
  /////////////////////////////////////////
  public void actionPerformed(ActionEvent ev)
  {
    String s=ev.getActionCommand();
    // Apply is the only action command this panel sets.
    if(s=="Apply")
    {
      String proxyAddr = txtProxyAddr.getText().trim();
      String proxyPort = txtProxyPort.getText().trim();

      String newjpeg = cmbPictQual.getSelectedItem().toString().trim();
      // A null result from isPercValid makes the code fall back to the stored value; for example,
      // typing "abc" when 70 is stored puts "70" back into the combo.
      newjpeg = RCodes.isPercValid(newjpeg);
      if(newjpeg == null)
        newjpeg=  Integer.toString(RCodes.getJpegQValue());
      cmbPictQual.setSelectedItem(newjpeg);//ensure that set valid value is in the cmb
      
      // parent proxy options //
      if(proxyAddr.length() == 0 || proxyPort.length() == 0
         || (!RCodes.isPortValid(proxyPort) )
         || (!RCodes.isSrvValid(proxyAddr)) )
      {// parameters are wrong reset to default
        // If either field is empty, or either fails its check, both are cleared; for example, an
        // address with a blank port ends up as an empty address and an empty port.
        txtProxyAddr.setText("");
        txtProxyPort.setText("");
        proxyAddr = "";
        proxyPort = "";
      }

      // RCodes is updated before connections are closed and before the settings are saved.
      RCodes.setParentProxy(proxyAddr,proxyPort);
      RCodes.setJpegQValue(newjpeg);
      RCodes.setGIFCompression(Integer.toString(cmbGIFComp.getSelectedIndex()));

      // close all open sockets
       if(RCodes.mainPool != null) 
         RCodes.mainPool.kick2Close();
       
       // A failed save is only printed; the new values stay active in RCodes for the current
       // session.
       try{
        IniReader.saveMisc();
      }
      catch(Exception exp){
        exp.printStackTrace();
      }
      
    }
    
  }
  
}
