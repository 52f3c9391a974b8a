/*
 * A focusable, clickable widget that tracks focused, selected and enabled flags. When any of these
 * is set, it builds an overlay copy from a template widget looked up by state id, and paints that
 * overlay in place of its own children. Pointer, key and runAction input all lead to activate,
 * which can toggle selection and run the action string through runScript; runScript may remove an
 * enclosing ancestor afterwards. Text set on the widget is pushed to the first child Label with
 * empty rawText and to the overlay. A Drawable listener, once set, takes over painting and input.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ActionWidget extends Widget {

    /**
     * The default constructor uses type 12, which readSelf and readLayout test to decide whether a
     * template id comes before the widget's own data.
     */
    public ActionWidget() {
        super(12);
    }
    public ActionWidget(int type){

        super(type);
    }

    public ActionWidget(String name){
        super(name);
    }

    /**
     * These are ids of template widgets that refreshState passes to UiManager.getWidget; -1 means
     * no overlay for that state.
     */
    protected short focusStateId = -1;
    protected short selectStateId = -1;
    protected short focusSelectStateId = -1;
    protected short disabledStateId = -1;
    /**
     * A separate visibility flag that alone decides isFocusable. applyBinding sets it, and
     * readTree reads it from the stream when persistVisible is true.
     */
    protected boolean visible2 = true;

    public Object getAttribute(String key){
        // Keys are matched by index in WidgetTags.attributeNames: index 7 reports focus, 4
        // selection, 12 the parsed action and 6 the text.
        if(WidgetTags.attributeNames[7].equals(key)) return BoolUtil.booleanToString(focused);
        if(WidgetTags.attributeNames[4].equals(key)) return BoolUtil.booleanToString(selected);
        if(WidgetTags.attributeNames[12].equals(key)) {
            if (this.actionName == null)
                return null;
            String ss = this.actionName;
            // A leading "~" or "^" is a runScript prefix, so it is stripped before parsing; for
            // example "^go" is parsed as "go".
            if ((ss.startsWith("~")) || (ss.startsWith("^"))) {
                ss = ss.substring(1);
            }
            return UiManager.parseCommand(ss, this);
        }
        if(WidgetTags.attributeNames[6].equals(key)) return this.text;
        return super.getAttribute(key);
    }

    /**
     * Any null, String, Integer or Long value becomes the text whatever the key is; only other
     * value types reach the superclass.
     */
    public boolean setAttribute(String key, Object value){
        if(value == null){
            this.setText((String)null);
            return true;
        }
        if(value instanceof String){
            this.setText((String)value);
            return true;
        }
        if(value instanceof Integer){
            this.setText(((Integer)value).toString());
            return true;
        }
        if(value instanceof Long){
            this.setText(((Long)value).toString());
            return true;
        }
        return super.setAttribute(key, value);
    }

    /**
     * Hiding also gives away focus through markDirty; showing again does not take focus back.
     */
    public final void applyBinding(boolean visible) {
        this.visible2 = visible;
        if(!visible)
            markDirty();
    }

    public boolean isFocusable(){
        return visible2;
    }

    private boolean selected;
    private boolean focused = false;
    private String focusCommand;
    private String blurCommand;
    protected String focusLabel;
    protected String selectLabel;
    private boolean enabled = true;
    private boolean pendingFocus = false;
    protected boolean toggleable;
    private String actionName;
    private int listenerKey;
    private Drawable listener;
    private ActionWidget overlay;
    protected String text;
    private Label textBox;
    protected boolean persistVisible = true;

    /**
     * Returns the focus flag, not the selection flag.
     */
    public final boolean isSelectable(){
        return focused;
    }

public final boolean isEnabled() {
    return this.enabled;
}

    /**
     * The enabled flag changes which overlay refreshState picks, so the overlay is rebuilt at
     * once.
     */
    public final void setEnabled(boolean enable){
        this.enabled = enable;
        this.refreshState();
    }

public void setVisible(boolean visible) {
    if (!visible)
    {
        markDirty();
    }
    super.setVisible(visible);
}


    /**
     * The same string is kept as the script that handleCommand runs on code 30 and as the focus
     * label.
     */
    public final void setFocusLabel(String cmd){
        this.focusCommand = cmd;
        this.focusLabel = cmd;
    }
    /**
     * The same string is kept as the script that handleCommand runs on code 31 and as the select
     * label.
     */
    public final void setSelectLabel(String cmd){
        this.blurCommand = cmd;
        this.selectLabel = cmd;
    }
    public final void setActionName(String ss){
        this.actionName = ss;
    }

  /**
   * Text is copied into the child text Label and, recursively, into the overlay, so a painted
   * state overlay shows the same text.
   */
  public void setText(String text) {
          this.text = text;
          Label textBox = this.getTextBox();
          if (textBox != null) {
              textBox.setText(text);
          }
          invalidate();
          if (overlay != null) {
              overlay.setText(text);
          }
      }

      public final String getText() {
          return this.text;
      }

  /**
   * Finds and caches the first direct child Label whose rawText is empty. Once a Label is cached
   * it is not searched for again; the result stays null while no such child exists.
   */
  public final Label getTextBox() {
          if (this.textBox == null) {
              Widget p = this.getFirstChild();
              while (p != null) {
                  if ((p != null) && (p instanceof Label) && ("".equals(((Label) p).rawText))) {
                      this.textBox = (Label) p;
                      break;
                  }
                  p = p.nextSibling;
              }
          }
          return this.textBox;
      }

   /**
    * Walks the direct children of widgetTree and looks up each named one by name under this
    * widget. An ActionWidget match recurses into that child; any other match restores the state
    * saved from the child. refreshState calls this on a new overlay so it takes on this widget's
    * current child state.
    */
   private void unlinkChild(Widget widgetTree) {
       for (Widget p = widgetTree.getFirstChild(); p != null; p = p.nextSibling) {
           if (p.hasName()) {
               Widget t = this.findByName(p.name);
               if (t != null) {
                   if ((t instanceof ActionWidget)) {
                       ((ActionWidget) t).unlinkChild(p);
                   } else {
                       t.restoreState(p.saveState(null));
                   }
               }
           }
       }
   }

    /**
     * A disabled widget counts as not attached, even when the superclass says it is.
     */
    public final boolean isEffectivelyAttached(){
        return (super.isEffectivelyAttached()) && (this.enabled);
    }
   /**
    * Only when this widget holds focus: it asks the focus manager to move forward, then backward,
    * and clears the current focus only if neither move left this widget.
    */
   private void markDirty() {
           if (focused) {
               FocusManager focusManager = this.getHandler();
               if (focusManager != null) {
                   focusManager.moveFocus(true, null);
                   if (focusManager.getCurrent() == this) {
                       focusManager.moveFocus(false, null);
                       if (focusManager.getCurrent() == this) {
                           focusManager.setCurrent(null);
                       }
                   }
               }
           }
       }

       /**
        * Focus is handed off first, while the widget is still in the tree.
        */
       public final void removeFromParent() {
           markDirty();
           super.removeFromParent();
       }

       /**
        * Takes focus when focusable. If no focus manager is available yet, pendingFocus defers
        * this until onAttached.
        */
       public final void onInit() {
           if (this.isFocusable()) {
               FocusManager focusManager = null;
               focusManager = getHandler();
               if (focusManager != null) {
                   focusManager.setCurrent(this);
               } else {
                   pendingFocus = true;
               }
           }
       }

       public final boolean isSelected()
       {
           return this.selected;
       }

       public void setSelected(boolean selected)
       {
           // Only a real change rebuilds the overlay and repaints.
           if (this.selected != selected)
           {
               this.selected = selected;
               this.refreshState();
               this.invalidate();
           }
       }
       /**
        * Picks one template by priority: disabled, then focused and selected, then focused, then
        * selected. For example, a disabled widget that has focus uses disabledStateId. If none of
        * these holds, or the chosen id is -1, no overlay is kept.
        */
       private void refreshState() {
           short stateId;
           String styleName = null;
           if (!enabled) {
               stateId = disabledStateId;
               styleName = "displayDisenabled";
           } else if (focused && selected) {
               stateId = focusSelectStateId;
               styleName = "displayFocusSelect";
           } else if (focused) {
               stateId = focusStateId;
               styleName = "displayFocus";
           } else if (selected) {
               stateId = selectStateId;
               styleName = "displaySelect";
           } else {
               stateId = -1;
           }
           // The old overlay is unhooked from the parent before it is replaced or dropped.
           if (overlay != null) {
               overlay.parent = null;
           }
           if (stateId == -1) {
               overlay = null;
               return;
           }
           // The overlay is a fresh copy of the template, named after the state and given this
           // widget's text and child state. It is parented to this widget's parent so it lays out
           // and resolves in the same place.
           overlay = (ActionWidget) UiManager.getWidget(stateId).copyInto(null);
           overlay.name = styleName;
           overlay.setText(this.text);
           overlay.unlinkChild(this);
           overlay.parent = parent;
       }
   /**
    * The overlay gets the same call after it is rebuilt for the focused state.
    */
   protected void onTreeEnter(Widget start) {
       focused = true;
       refreshState();
       if (overlay != null) {
           overlay.onTreeEnter(start);
       }
   }
   /**
    * Leaving drops focus, and the overlay is rebuilt for whatever state remains.
    */
   protected void onTreeLeave(Widget start) {
       focused = false;
       refreshState();
   }

   /**
    * Code 30 marks focus and code 31 blur. Each runs its script with screen false, so no ancestor
    * is removed, then notifies the tree, passing false on focus and true on blur.
    */
   public final boolean handleCommand(byte code) {
       switch (code) {
           case 30:
               this.focused = true;
               if (this.focusCommand != null) {
                   this.runScript(this.focusCommand,false);
               }
               this.notifyTree(this, false);
               return true;
           case 31:
               this.focused = false;
               if (this.blurCommand != null) {
                   this.runScript(this.blurCommand,false);
               }
               this.notifyTree(this, true);
               return true;
       }
       return super.handleCommand(code);
   }

   public boolean handlePointer(byte type, int x, int y) {
       if (isHandlerBusy() == true)
       {
           return false;
       }
       if (this.listener != null)
       {
           // Subtracts the left and top offsets of this widget and every ancestor before handing
           // the point to the listener; for example, offsets 10 and 5 turn x 40 into 25.
           Widget p = this;
           while (p != null)
           {
               x -= p.getLeft();
               y -= p.getTop();
               p = p.parent;
           }
           return this.listener.pointerEvent(this.listenerKey, type, x, y);
       }
       // Type 21 activates an enabled widget; if activate reports nothing was done, the superclass
       // still gets the event.
       if ((this.enabled == true) && (type == 21))
       {
           boolean result = activate();
           if (result == false)
           {
               result = super.handlePointer(type, x, y);
           }
           return result;
       }
       // Type 20 on a focusable widget first lets the enclosing ScrollPane, if there is one, see
       // the event, then focuses this widget and consumes the event.
       if ((isFocusable() == true) && (type == 20))
       {
           ScrollPane pane = UiManager.findLayer(this);
           if (pane != null)
           {
               pane.handlePointer(type,x,y);
           }
           onInit();
           return true;
       }
       return super.handlePointer(type, x, y);
   }


   public boolean handleKey(byte type, int key) {
       if (isHandlerBusy() == true)
       {
           return false;
       }
       if (this.listener != null)
       {
           return this.listener.keyEvent(this.listenerKey, type, key);
       }
       // Only key 16 with type 10 activates an enabled widget; every other key returns false.
       if ((this.enabled == true) && (key == 16) && (type == 10))
       {
           return this.activate();
       }
       return false;
   }

   public final boolean runAction(int direction) {
        if (isHandlerBusy() == true)
        {
            return false;
        }
        if (this.enabled == true)
        {
            // The superclass gets the first chance, and activate runs only when it returns false.
            boolean result = super.runAction(direction);
            if (result == false)
            {
                return this.activate();
            }
            return result;
        }
        return false;
   }
   /**
    * Toggling happens before the script runs, so the script sees the new selection. The result is
    * true only when an action name is set, even if a toggle took place.
    */
   public boolean activate() {
           if (this.toggleable == true) {
               this.setSelected(!this.selected);
           }

       if(this.actionName != null ) {
           this.runScript( this.actionName, true );
           return true;
       }

       return false;
   }
       /**
        * With screen true, a script without "~" removes the type 7 ancestor after it runs; "~" is
        * stripped and keeps that ancestor. A following "^" picks the type 30 ancestor instead. For
        * example, "~^go" runs "go" and removes the type 30 ancestor, while "go" removes the type 7
        * ancestor. With screen false the string runs unchanged.
        */
       protected final String runScript( String ss, boolean screen ) {
                 Widget screenForm = null;

                 if( screen )
                 {
                   if( !ss.startsWith( "~" ) )
                   {
                          screenForm = this.findAncestor( 7 );
                        }
                 else
                 {
                     ss = ss.substring( 1 );
                 }


             if( ss.startsWith( "^" ) )
             {
                 screenForm = this.findAncestor(30);
                 ss = ss.substring( 1 );
             }
                }

         // The command is parsed and run before any ancestor is removed, while this widget is
         // still in its tree.
         UiManager.handleCommand(UiManager.parseCommand(ss, this));

         if( screenForm != null )
         {
               screenForm.removeFromParent();
         }

           return ss;
       }

    /**
     * Painting order of precedence is listener, then overlay, then normal children. The overlay is
     * used only when both width and height are nonzero, and it is sized to this widget's bounds. A
     * listener failure is logged and does not end the paint.
     */
    protected void paintChildren(Graphics g) {
         if( this.listener != null ){
           try
           {
             this.listener.paint(this.listenerKey, g, 0, 0);
         }
           catch( Throwable erro )
           {
             ConsoleForm.logInfo( "ActionWidget.interactionListener.paint", erro );
         }
           }
        else if( ( this.overlay != null ) && ( this.width != 0 ) && ( this.height != 0 ) )
         {
             this.overlay.setBounds( this.left, this.top, this.width, this.height );
             this.overlay.paintChildren( g );
         }
              else
         {
             super.paintChildren( g );
         }
     }

    /**
     * Completes focus that onInit deferred because no focus manager was available then.
     */
    protected void onAttached(Widget root){
			super.onAttached(root);
			if ((this.pendingFocus == true))
      {
      this.onInit();
      this.pendingFocus = false;
      }
      }

    /**
     * The key is passed back on every listener call; a set listener takes over painting, pointer
     * and key handling.
     */
    public final void setListener(int key , Drawable listener)
    {
        this.listenerKey = key;
        this.listener = listener;
    }

    /**
     * When persistVisible is true, a visibility boolean comes before the superclass data in the
     * stream.
     */
    public void readTree(DataInputStream in)
    throws java.io.IOException
    {
        if (persistVisible == true)
        {
            visible2 = in.readBoolean();
        }
        super.readTree(in);
    }

    /**
     * For type 12 only, a template id comes before the widget's own data. The template is copied
     * into this widget before the superclass reads. An unknown id skips the copy, but the short is
     * still consumed.
     */
    public void readSelf(DataInputStream in)
    throws java.io.IOException
    {
        if (this.typeId == 12)
        {
            Widget template = UiManager.getWidget(in.readShort());
            if (template != null)
            {
                template.copyInto(this);
            }
        }
        super.readSelf(in);
    }

    public void readLayout(DataInputStream in)
    throws java.io.IOException
    {
        if (this.typeId == 12)
        {
            Widget template = UiManager.getWidget(in.readShort());
            if (template != null)
            {
                template.copyInto(this);
            }
        }
        super.readLayout(in);
    }

   protected final boolean isStoredVisibility(){
      return this.persistVisible;
   }


   /**
    * After rebinding, the overlay reloads state from this widget's children and is invalidated so
    * it shows the new values.
    */
   public final boolean rebindNamed(String value)
   {
       boolean b = super.rebindNamed(value);
       if (this.overlay != null)
       {
           this.overlay.unlinkChild(this);
           this.overlay.invalidate();
       }
       return b;
   }

    /**
     * Copies settings and flags, and the listener reference. Selection, text, overlay and the
     * cached text Label keep the destination's own values.
     */
    public Widget copyInto(Widget dest)
    {
        ActionWidget tag = (ActionWidget) dest;
        if (tag == null)
        {
        tag = new ActionWidget(typeId);
        }
        super.copyInto(tag);
        tag.numericId = this.numericId;
        tag.focusStateId = this.focusStateId;
        tag.selectStateId = this.selectStateId;
        tag.focusSelectStateId = this.focusSelectStateId;
        tag.disabledStateId = this.disabledStateId;
        tag.visible2 = this.visible2;
        tag.focused = this.focused;
        tag.focusCommand = this.focusCommand;
        tag.blurCommand = this.blurCommand;
        tag.focusLabel = this.focusLabel;
        tag.selectLabel = this.selectLabel;
        tag.enabled = this.enabled;
        tag.pendingFocus = this.pendingFocus;
        tag.actionName = this.actionName;
        tag.listenerKey = this.listenerKey;
        tag.listener = this.listener;
        tag.toggleable = this.toggleable;
        return tag;
    }
    public String toString()
    {
        return super.toString() + "^txt=" + this.text;
    }
}
