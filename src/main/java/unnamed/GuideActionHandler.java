/*
 * Runs a step-by-step tutorial: each menu action string opens the next guide panel, drives the
 * battle screen, or sends a request over the shared connection. invoke dispatches on that string,
 * and tryHandle consumes one packet reply, but only while guideActive is set. The "guid2" and
 * "gdxxjn" steps set the flag; "gdupgrd" and the handled reply clear it. One lazily created
 * instance is shared through getInstance.
 */
package unnamed;

import com.ea.product.ActionHandler;
import com.ea.product.MainMIDlet;

public final class GuideActionHandler
implements ActionHandler,
PacketHandler
{
  
  /**
   * Read once when the class loads, so a later reassignment of MainMIDlet.connection is not seen
   * here.
   */
  private static Connection2 menuHost = MainMIDlet.connection;
  
  public static GuideActionHandler instance;
  
  /**
   * Only while this is true does tryHandle look at packets at all.
   */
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
      // The "go" action needs at least one argument; a null or empty array throws here.
      if ("guid2".equals(arguments[0]))
      {
        guideActive = true;
        MainMIDlet.openPanel(
            "guid21",
            null);
      }
      else if ("guid3".equals(arguments[0]))
        MainMIDlet.openPanel(
            "guid31",
            null);
      else if ("guid4".equals(arguments[0]))
      {
        // Outside a battle this step opens nothing, yet still returns true as consumed.
        if (BattleScene.current != null)
        {
          BattleScene.current.setFrozen(true);
          MainMIDlet.openPanel("guid41", null);
        }
      }
      else
        return false;
      return true;
    }
    
    if ("gdmn1".equals(action))
      MainMIDlet.openPanel("guid22", null);
    else if ("gdmn2".equals(action))
      MainMIDlet.openPanel("guid23", null);
    else if ("gdmn3".equals(action))
      MainMIDlet.openPanel("guid24", null);
    else if ("gdrlif".equals(action))
    {
      MainMIDlet.showScreen("rlif", Player.mainPlayer);
      MainMIDlet.openPanel("guid25", null);
    }
    else if ("gdupgrd".equals(action))
    {
      // Cleared before sending, so any reply to this request passes through tryHandle unhandled.
      guideActive = false;
      menuHost.createPacket((byte) 2, (byte) 5).send();
    }
    else if ("gdxxjn".equals(action))
    {
      guideActive = true;
      // The reply to this packet is handled by onEvent
      Packet packet = menuHost.createPacket((byte) 6, (byte) 10);
      packet.interceptor = this;
      packet.send();
    }
    else if ("gdmm1".equals(action))
    {
      SkillPanel.instance.handleXfxxCommand("stud", new String[]
      { "0"});
      MainMIDlet.openPanel(
          "guid33",
          null);
    }
    else if ("gdxxxf".equals(action))
      SkillPanel.instance.handleXfxxCommand("stuxf", null);
    else if ("gduskil".equals(action))
    {
      // This branch and "gdatt" need BattleController.instance and BattleScene.current to be
      // non-null.
      BattleController.instance.getBattleScreen().registerChild(BattleController.instance.getBattleScreen().getItem((Object) "rome"));
      BattleScene.current.fillCardList();
      MainMIDlet.openPanel("guid42", null);
    }
    else if ("gduesk".equals(action))
    {
      BattleController.repeatLastAction();
      MainMIDlet.openPanel(
          "guid43",
          null);
    }
    else if ("gdskiatt".equals(action))
    {
      BattleScene.current.keyEvent(0, (byte) 10, 0x10);
      if (Player.mainPlayer.getActiveMount() != null)
        MainMIDlet.openPanel(
            "guid44",
            null);
    }
    else if ("gdatt".equals(action))
    {
      BattleController.instance.getBattleScreen().registerChild(BattleController.instance.getBattleScreen().getItem((Object) "peme"));
      BattleScene.current.setState(1);
      MainMIDlet.openPanel("guid45", null);
    }
    else if ("gdpatt".equals(action))
      BattleScene.current.keyEvent(0, (byte) 10, 0x10);
    else
      return false;
    
    return true;
  }
  
  public final boolean tryHandle (Packet packet)
  {
    if (!guideActive)
      return false;
    switch(packet.getCommand())
    {
    // 1546 is 6*256+10, the same byte pair sent by the "gdxxjn" request; the flag is cleared first
    // so only one such reply is consumed.
    case 1546:
      guideActive = false;
      SkillPanel.instance.tryHandle(packet);
      MainMIDlet.openPanel("guid32", null);
      return true;
    default:
      return false;
    }
  }

  /**
   * Always returns false, leaving every packet offered here to other handlers.
   */
  public final boolean tryHandleDefault (Packet packet)
  {
    return false;
  }
  
}
