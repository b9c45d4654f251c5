/*
 * Shows the saved port mappings as a selectable list above an editor panel, starts a dispatcher
 * for each mapping, and keeps the list, the shared settings vector and the saved settings in step.
 * The constructor only stores the vector, so createGUIandStarTunnels must run before any event
 * arrives, because targetList and listModel stay null until then. Row 0 of the list is a
 * placeholder: selecting it clears the editor, and pressing Apply on it creates a mapping.
 * Selecting any other row loads that MapSetting into the editor through statusGUI. Apply and
 * Delete change the selected object or the vector, restart or stop its dispatcher, and then write
 * the whole vector through IniReader.saveValues.
 */
package solmetia;

import client.MapSetting;

import telvabex.Localiser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

import lib.IniReader;
import lib.RCodes;

//^
//| top panel -- scrollable list of configurations
//^
//
//| bottom panel -- single configuration editor
//v



public class Mapping extends javax.swing.JPanel implements ActionListener, ListSelectionListener
{
  /**
   * The action commands and listeners for both buttons are attached in createGUIandStarTunnels,
   * not here.
   */
  private JButton btnApply=new JButton("Apply");
  private JButton btnDelete=new JButton("Delete");
  private final static String nonHTTPtooltip = "Use this field to compress non http traffic (e.g. email)";
  /**
   * Stays null until createGUIandStarTunnels runs, and actionPerformed and statusGUI use it
   * without a check.
   */
  javax.swing.JList targetList=null;
  javax.swing.DefaultListModel listModel=null;
  // list model will be filled out by "createGUIandStarTunnels"
  MappingEditor editUnit =new MappingEditor();
  /**
   * The caller's vector is kept by reference, so entries added or removed here change the caller's
   * copy too, and the same object is passed to IniReader.saveValues; createGUIandStarTunnels and
   * stopAllDispatchers accept null.
   */
  java.util.Vector clientMappingSettingsVector; // client mapping settings
  /**
   * The placeholder text, always added first so that it sits at list index 0.
   */
  String newEntryMsg="--new port mapping--";

  public void createGUIandStarTunnels()
  {
    setLayout(new java.awt.BorderLayout(0,0));
    setFont(Localiser.getFont(Localiser.COM));

    // fill out list of available configurations
    listModel=new javax.swing.DefaultListModel();
    // The placeholder goes in before any MapSetting, so list index i greater than 0 holds the
    // vector's element i-1 until rows are added or removed.
    listModel.addElement(newEntryMsg);
    if(clientMappingSettingsVector!=null)
    {
      java.util.Enumeration e=clientMappingSettingsVector.elements();
      while(e.hasMoreElements())
      {
        MapSetting MapSettings = (MapSetting)(e.nextElement());
        listModel.addElement(MapSettings);

        
        // A failed restart is only printed, and the entry stays in the list; statusGUI then shows
        // it as inactive when its dispatcher is null or not alive.
        try {
          MapSettings.restartDispatcher(Localiser.logR);
        }
        catch(java.net.UnknownHostException ee) {
          ee.printStackTrace();
        }
        catch(java.io.IOException ee) {
          ee.printStackTrace();
        }

      }
    }

    //creating top panel
    targetList=new javax.swing.JList();
    targetList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    targetList.addListSelectionListener(this);
    targetList.setVisibleRowCount(-1);

    javax.swing.JScrollPane listScroller = new javax.swing.JScrollPane(targetList);

    targetList.setFont(Localiser.getFont(Localiser.COM));
    // The scroller is 204 pixels wide, and 143 pixels high on Mac OS X or 145 on other systems.
    listScroller.setPreferredSize(new Dimension(204,(RCodes.MAC_OS_X)? 143: 145));
    listScroller.setBorder(javax.swing.BorderFactory.createTitledBorder("available configurations:"));

    targetList.setModel(listModel);

    add(listScroller,java.awt.BorderLayout.NORTH);

    // creating editor
    editUnit.createGUI();
    // The list sits in NORTH, the editor in CENTER and the buttons in SOUTH of this panel's
    // BorderLayout; selecting row 0 at the end triggers valueChanged, which fills the editor as a
    // blank new entry.
    add(editUnit,java.awt.BorderLayout.CENTER);

    // creating bottom panel
    java.awt.Container bottomPanel=new JPanel(new java.awt.BorderLayout());

    btnDelete.addActionListener(this);
    btnDelete.setActionCommand("Delete");
    btnApply.addActionListener(this);
    btnApply.setActionCommand("Apply");
    btnApply.setToolTipText("To make changes active press Apply button");
    bottomPanel.add(btnApply,java.awt.BorderLayout.EAST);
    bottomPanel.add(btnDelete,java.awt.BorderLayout.WEST);
    
    add(bottomPanel,java.awt.BorderLayout.SOUTH);

    // make first entry selected
    targetList.setSelectedIndex(0);

  } //public void createGUIandStarTunnels()


  /**
   * Builds no components; createGUIandStarTunnels must be called afterwards.
   */
  public Mapping(java.util.Vector Settings)
  {
    super();
    clientMappingSettingsVector=Settings;
    
  } //public Mapping()


  //
  /////////////////////////////////////////
  /////////////////////////////////////////
  public synchronized void actionPerformed(ActionEvent ev)
  {
    int pos;
    // A pos of 0 means the placeholder row is selected, so Apply creates a mapping and Delete does
    // nothing.
    pos=targetList.getSelectedIndex();

     if(ev.getActionCommand()=="Apply")
    {
    String t1=editUnit.txtSrv.getText();
    String t2=editUnit.txtLocalPort.getText();
    String t3=editUnit.txtRemotePort.getText();
    boolean sslOptionFlag = editUnit.chkSSL.isSelected();  
    
      //--clean up strings
      String srv=t1.trim();
      String locPort=t2.trim();
      String remPort=t3.trim();
      if(srv==null) return; // this should never happen
      // The fields are checked in this order: local port, host, remote port. On the first failure
      // the method returns without saving; for an existing entry the bad field is reset to the
      // stored value, while on the placeholder the typed text is left in place.
      if(!RCodes.isPortValid(locPort))
      {
        if(pos==0) return; // editor for the new entry
        MapSetting m_fCfg=(MapSetting)targetList.getSelectedValue();
        editUnit.txtLocalPort.setText(m_fCfg.localPort);
        return; // invalid entry
      }
      if(srv.length()==0)
      {
        if(pos==0) return; // editor for the new entry
        MapSetting m_fCfg=(MapSetting)targetList.getSelectedValue();
        editUnit.txtSrv.setText(m_fCfg.ip);
        return; // invalid entry
      }

      if(!RCodes.isPortValid(remPort))
      {
        if(pos==0) return; // editor for the new entry
        MapSetting m_fCfg=(MapSetting)targetList.getSelectedValue();
        editUnit.txtRemotePort.setText(m_fCfg.remotePort);
        return; // invalid entry
      }

      
      if(pos==0) // editor for the new entry
      {
        // The new setting's dispatcher is started before the setting is stored, and a failed start
        // is printed but does not stop the entry from being added.
        MapSetting cfg=new MapSetting(locPort,srv,remPort,sslOptionFlag);

       try {
          cfg.restartDispatcher(Localiser.logR);
        }
        catch(java.net.UnknownHostException ee) {
          ee.printStackTrace();
        }
        catch(java.io.IOException ee) {
          ee.printStackTrace();
        }


        // The setting is appended to both the vector and the model, so the two stay in the same
        // order.
        clientMappingSettingsVector.addElement(cfg);

        listModel.addElement(cfg);
        // Selecting the new row fires valueChanged, which redraws the editor with the new entry's
        // status.
        targetList.setSelectedValue(cfg,true);

      }
      else // modifying active entry
      {
        // The selected object is changed in place, and it is the same instance held in the vector,
        // so the save below writes the new values.
        MapSetting m_fCfg=(MapSetting)targetList.getSelectedValue();
        m_fCfg.ip=srv;
        m_fCfg.localPort=locPort;
        m_fCfg.remotePort=remPort;
        m_fCfg.SSL=sslOptionFlag;
        
          try {
          m_fCfg.restartDispatcher(Localiser.logR);
        }
        catch(java.net.UnknownHostException ee) {
          ee.printStackTrace();
        }
        catch(java.io.IOException ee) {
          ee.printStackTrace();
        }

        // The selection does not change here, so valueChanged does not fire; statusGUI is called
        // directly to refresh the status after the restart.
        targetList.setSelectedValue(m_fCfg,true);
        statusGUI();
      }

      // Runs after either branch and always writes the whole vector.
      IniReader.saveValues(clientMappingSettingsVector);

    }
    if(ev.getActionCommand()=="Delete")
    {
         
      if(pos!=0) // the first entry is the new entry placeholder
      {
        MapSetting m_fCfg=(MapSetting)targetList.getSelectedValue();
        if((m_fCfg.ip).equals("127.0.0.1") || (m_fCfg.ip).equals("localhost")) return;// can't delete web interface
        listModel.removeElement(m_fCfg);
   
        // The dispatcher is stopped before the setting is dropped from the shared vector.
        m_fCfg.stopDispatcher();
        clientMappingSettingsVector.remove(m_fCfg);
        m_fCfg=null;
      }

      // Runs even when pos is 0 and nothing was removed.
      IniReader.saveValues(clientMappingSettingsVector);
    }
  }
  /////////////////////////////////////////
  /////////////////////////////////////////



/////////////////////////////////////////
/////////////////////////////////////////

  public synchronized void stopAllDispatchers()
  {
    // Synchronized like actionPerformed, so it cannot interleave with an Apply or Delete on the
    // same panel.
    if(clientMappingSettingsVector == null) return;
    java.util.Enumeration e=clientMappingSettingsVector.elements();
    while(e.hasMoreElements())
    {
      MapSetting MapSettings = (MapSetting)(e.nextElement());
      MapSettings.stopDispatcher();
    }
  }

/////////////////////////////////////////
/////////////////////////////////////////


private void statusGUI()
{
  // Holds the tooltip text that each branch applies to several labels and fields at once.
  String helpMsg;
   //-- reading settings
    if(targetList.getSelectedIndex()!=0) 
    {
      MapSetting m_fCfg=(MapSetting)targetList.getSelectedValue();
      // A selected index of -1 gives a null value here; switching to row 0 fires valueChanged
      // again, and that call takes the placeholder branch below.
      if(m_fCfg==null)
      {
        targetList.setSelectedIndex(0);
        return;
      }

      editUnit.lblStatus.setToolTipText("Make sure that host name, local port and remote port are valid to activate toonel");

      // The label is HTML, and the colour and word are appended next. For example, a live
      // dispatcher gives "status: <b><font style = \"color:green\">running" and removes the
      // tooltip; a null dispatcher or one that is not alive gives red "inactive".
      String srvStatus="<html><center>status: <b><font style = \"color:";

      if (m_fCfg.dispatcher==null)
        srvStatus=srvStatus+"red\">inactive";
      else
      {
        if(m_fCfg.dispatcher.isAlive()==true)
        {
          srvStatus=srvStatus+"green\">running";
          editUnit.lblStatus.setToolTipText(null);
        }
        else
          srvStatus=srvStatus+"red\">inactive";
      }

      editUnit.setMapping(m_fCfg.localPort,  m_fCfg.ip, m_fCfg.remotePort, m_fCfg.SSL, srvStatus);

      boolean intfVisible=true;
      if(m_fCfg.ip.equals("127.0.0.1") || m_fCfg.ip.equals("localhost"))
        intfVisible=true;
      else
        intfVisible=false; 

      editUnit.txtSrv.setEditable(!intfVisible);
      
      if(intfVisible ==true)
      {
        editUnit.lblRemotePort.setText("web interface port");
        helpMsg = "To access webproxy.example from browser type in the address line http:\\\\localhost:"+m_fCfg.remotePort+"\\";
        editUnit.txtRemotePort.setToolTipText(helpMsg);
        editUnit.lblRemotePort.setToolTipText(helpMsg);
        
        helpMsg = "Value in this field should match proxy setting in your browser";
        editUnit.lblSrv.setToolTipText(helpMsg);
        editUnit.txtSrv.setToolTipText(helpMsg);
        editUnit.lblLocalPort.setToolTipText(helpMsg);
        editUnit.txtLocalPort.setToolTipText(helpMsg);

      }
      else
      {
        helpMsg = nonHTTPtooltip;
        editUnit.lblRemotePort.setText("remote port");
        editUnit.lblRemotePort.setToolTipText(helpMsg);
        editUnit.txtRemotePort.setToolTipText(helpMsg);
        editUnit.lblSrv.setToolTipText(helpMsg);
        editUnit.txtSrv.setToolTipText(helpMsg);
        editUnit.lblLocalPort.setToolTipText(helpMsg);
        editUnit.txtLocalPort.setToolTipText(helpMsg);
      }
    }
    else // selected index==0
    {
      // Clears every field, unticks SSL and shows "new entry"; an empty host leaves the SSL box
      // visible.
      editUnit.setMapping("","","", false,"<html><b>new entry");
      editUnit.txtSrv.setEditable(true);
      // The remote port field is set editable only in this branch; the other branch changes only
      // whether the host field is editable.
      editUnit.txtRemotePort.setEditable(true);
      editUnit.lblRemotePort.setText("remote port");
        helpMsg = nonHTTPtooltip;
        editUnit.lblRemotePort.setToolTipText(helpMsg);
        editUnit.txtRemotePort.setToolTipText(helpMsg);
        editUnit.lblSrv.setToolTipText(helpMsg);
        editUnit.txtSrv.setToolTipText(helpMsg);
        editUnit.lblLocalPort.setToolTipText(helpMsg);
        editUnit.txtLocalPort.setToolTipText(helpMsg);
    }
}


/////////////////////////////////////////
/////////////////////////////////////////
  public void valueChanged(javax.swing.event.ListSelectionEvent ev)
  {
    if(ev.getSource()!=targetList) return; // ignore unknown objects
    // Waits for the final event of a selection change, so statusGUI runs once for each change.
    if(ev.getValueIsAdjusting()==true) return; // still changing
    
    statusGUI();
  }


} //------------- public class Mapping
