/*
 * Swing panel that edits one port mapping as four rows: host, local port, remote port, and an SSL
 * checkbox next to a status label. Its fields are public, and Mapping reads and writes them
 * directly, sets their tooltips and editability, and fills them through setMapping. The
 * constructor does nothing, so createGUI must run before the panel is shown. When one of the three
 * text fields gains focus, its text is selected.
 */
package solmetia;

import telvabex.Localiser;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
Editor panel for a single port mapping
*/
public class MappingEditor extends javax.swing.JPanel implements FocusListener
{ 
  /**
   * Public so that Mapping can read the typed values and change texts, tooltips and editability
   * without accessor methods.
   */
  public JLabel lblLocalPort=new JLabel("local port",javax.swing.JLabel.LEFT);
  public JTextField txtLocalPort = new JTextField("",4);

  public JLabel lblSrv=new JLabel("hostname",javax.swing.JLabel.LEFT);
  public JTextField txtSrv = new JTextField("");
 
  public JLabel lblRemotePort=new JLabel("remote port",javax.swing.JLabel.RIGHT);
  public JTextField txtRemotePort = new JTextField("",4);
  
  /**
   * Mapping passes HTML into setMapping for this label, so it can show coloured status text.
   */
  public JLabel lblStatus=new JLabel("status:",javax.swing.JLabel.CENTER);
  
  public JCheckBox chkSSL=new JCheckBox("use ssl");
  
  /**
   * Used only as the SSL checkbox tooltip, set in createGUI.
   */
  private String sslTip ="use this options if your email client doesn't support secure POP, IMAP or SMTP connections..."; 

  
  /**
  Builds the editor layout
  */
  public void createGUI()
  {
    // Four rows, one column; each row below is added in that order from top to bottom.
    setLayout(new java.awt.GridLayout(4,1));
    setBorder(javax.swing.BorderFactory.createTitledBorder(""));

    Font ff = Localiser.getFont(Localiser.COM);
    setFont(ff);
    lblSrv.setFont(ff);
    txtSrv.setFont(ff);
    txtSrv.setHorizontalAlignment(javax.swing.JTextField.LEFT);
    
    lblLocalPort.setFont(ff);
    txtLocalPort.setFont(ff);
    txtLocalPort.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
            
    lblRemotePort.setFont(ff);
    txtRemotePort.setFont(ff);
    txtRemotePort.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    
    lblStatus.setFont(ff);
    
    {
      // An anonymous JPanel subclass that overrides getInsets to give a 1-pixel top margin; each
      // of the four rows uses one.
      java.awt.Container row=new JPanel(new java.awt.BorderLayout(10,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(1,0,0,0);};
      };

      row.add(lblSrv,java.awt.BorderLayout.WEST);
      row.add(txtSrv,java.awt.BorderLayout.CENTER);
      add(row);
    }

    {
      java.awt.Container row=new JPanel(new java.awt.BorderLayout(0,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(1,0,0,0);};
      };

      row.add(lblLocalPort,java.awt.BorderLayout.WEST);
      row.add(txtLocalPort,java.awt.BorderLayout.EAST);
      add(row);
    }

    {
      java.awt.Container row=new JPanel(new java.awt.BorderLayout(1,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(1,0,0,0);};
      };

      row.add(lblRemotePort,java.awt.BorderLayout.WEST);
      row.add(txtRemotePort,java.awt.BorderLayout.EAST);
      add(row);
    }

    {
      java.awt.Container row=new JPanel(new java.awt.BorderLayout(1,0)){
        public java.awt.Insets getInsets(){return new java.awt.Insets(1,0,0,0);};
      };
      // Puts the checkbox text before the box.
      chkSSL.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
      chkSSL.setToolTipText(sslTip);    
      row.add(chkSSL,java.awt.BorderLayout.EAST);
      row.add(lblStatus,java.awt.BorderLayout.WEST);
      
      add(row);
    }

    // Only the three text fields are registered, so focusGained sees only these components.
    txtLocalPort.addFocusListener(this);
    txtSrv.addFocusListener(this);
    txtRemotePort.addFocusListener(this);
    
  }
  
  
  /**
  Default constructor
  */
  public MappingEditor()
  {
    
  }
  
  
  /////////////////////////
  //   focus listener   //
 ////////////////////////
  public void focusGained(FocusEvent f)
  {
    Component c=f.getComponent();
    Class aCls=c.getClass();
    // An exact class match, so a subclass of JTextField would not have its text selected.
    if(aCls==JTextField.class)
      ((JTextField)c).selectAll();    
  }
  
  public void focusLost(FocusEvent f)
  {
    
  }
  
  //////////////////////////
  //     setting data   //
  ////////////////////////
  
  public void setMapping(String locPort, String host, String remPort, boolean useSSL,String statusText)
  {
    txtSrv.setText(host);
    txtLocalPort.setText(locPort);
    txtRemotePort.setText(remPort);
    lblStatus.setText(statusText);
    chkSSL.setSelected(useSSL);
    // hide SSL check box for internal interface 
    chkSSL.setVisible(!(host.equalsIgnoreCase("127.0.0.1") || host.equalsIgnoreCase("localhost")) );
  }
  
}
