package unnamed;

import com.ea.product.ActionHandler;
import com.ea.product.MainMIDlet;

public final class GuideActionHandler
implements ActionHandler,
KeyListener,
GameListener,
PacketListener
{
  
  private static MenuHost menuHost = MainMIDlet.menuHost;
  
  public static GuideActionHandler instance;
  
  protected boolean guideActive = false;
  
  public static GuideActionHandler getInstance ()
  {
    if (instance == null)
      instance = new GuideActionHandler();
    return instance;
  }
  
  // Handles the guide's menu actions; returns true when the action was consumed.
  public final boolean invoke (Object action, Object[] arguments)
  {
    if ("guideAction".equals(action))
      return true;
    if ("go".equals(action))
    {
      if ("guid2".equals(arguments[0]))
      {
        guideActive = true;
        MainMIDlet.showGuide(
            "guid21",
            null);
      }
      else if ("guid3".equals(arguments[0]))
        MainMIDlet.showGuide(
            "guid31",
            null);
      else if ("guid4".equals(arguments[0]))
      {
        if (BattleState.current != null)
        {
          BattleState.current.setFrozen(true);
          MainMIDlet.showGuide("guid41", null);
        }
      }
      else
        return false;
      return true;
    }
    
    if ("gdmn1".equals(action))
      MainMIDlet.showGuide("guid22", null);
    else if ("gdmn2".equals(action))
      MainMIDlet.showGuide("guid23", null);
    else if ("gdmn3".equals(action))
      MainMIDlet.showGuide("guid24", null);
    else if ("gdrlif".equals(action))
    {
      MainMIDlet.runCommand("rlif", GameData.mainPlayer);
      MainMIDlet.showGuide("guid25", null);
    }
    else if ("gdupgrd".equals(action))
    {
      guideActive = false;
      menuHost.createPacket((byte) 2, (byte) 5).send();
    }
    else if ("gdxxjn".equals(action))
    {
      guideActive = true;
      // The reply to this packet is handled by onEvent
      NetPacket packet = menuHost.createPacket((byte) 6, (byte) 10);
      packet.handler = this;
      packet.send();
    }
    else if ("gdmm1".equals(action))
    {
      SkillPanel.instance.handleXfxxCommand("stud", new String[]
      { "0"});
      MainMIDlet.showGuide(
          "guid33",
          null);
    }
    else if ("gdxxxf".equals(action))
      SkillPanel.instance.handleXfxxCommand("stuxf", null);
    else if ("gduskil".equals(action))
    {
      BattleController.instance.getBattleScreen().select((Object) "rome").send();
      BattleState.current.fillCardList();
      MainMIDlet.showGuide("guid42", null);
    }
    else if ("gduesk".equals(action))
    {
      BattleController.repeatLastAction();
      MainMIDlet.showGuide(
          "guid43",
          null);
    }
    else if ("gdskiatt".equals(action))
    {
      BattleState.current.onKey(0, (byte) 10, 0x10);
      if (GameData.mainPlayer.getActiveMount() != null)
        MainMIDlet.showGuide(
            "guid44",
            null);
    }
    else if ("gdatt".equals(action))
    {
      BattleController.instance.getBattleScreen().select((Object) "peme").send();
      BattleState.current.setState(1);
      MainMIDlet.showGuide("guid45", null);
    }
    else if ("gdpatt".equals(action))
      BattleState.current.onKey(0, (byte) 10, 0x10);
    else
      return false;
    
    return true;
  }
  
  public final boolean onEvent (NetPacket packet)
  {
    if (!guideActive)
      return false;
    switch(packet.getType())
    {
    case 1546:
      guideActive = false;
      SkillPanel.instance.handlePacket(packet);
      MainMIDlet.showGuide("guid32", null);
      return true;
    default:
      return false;
    }
  }

  public final boolean onOtherEvent (NetPacket packet)
  {
    return false;
  }
  
}
