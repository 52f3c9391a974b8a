/*
 * An ActionWidget of type 4 that reads overlay template ids, a toggle flag, labels, action, text,
 * variant, alignment and margin bytes from the stream. readTree reads the state data before the
 * superclass reads its part. readSelf and readLayout read their own fields only when typeId is 4.
 * copyInto carries the extra bytes and the text.
 */
package unnamed;

import java.io.DataInputStream;

public class StyledActionWidget extends ActionWidget{
    /**
     * The variant, alignment and margin bytes default here until readSelf sets them; -1 is the
     * unset default except for variant.
     */
    private byte variant = 0;
    private byte textAlignX = -1;
    private byte textAlignY = -1;
    private byte marginX = -1;
    private byte marginY = -1;

    public StyledActionWidget(){
        super(4);
    }
    public StyledActionWidget(int type)
        {
            super(type);
        }
     public StyledActionWidget(String name)
            {
                super(name);
            }
     public void readTree(DataInputStream in)
  throws java.io.IOException
  {
   // persistVisible comes from the stream. When it is true, four template ids follow in the order
   // focus, select, disabled, focus-select, then the toggle flag, and ActionWidget.readTree then
   // reads the visibility flag as well.
   this.persistVisible = in.readBoolean();

   if (this.persistVisible == true)
   {
    this.focusStateId = in.readShort();
    this.selectStateId = in.readShort();
    this.disabledStateId = in.readShort();
    this.focusSelectStateId = in.readShort();
    this.toggleable = in.readBoolean();
   }
   super.readTree(in);
  }



  public void readSelf(DataInputStream in) throws java.io.IOException {
      // The template id comes first and is copied before the stream values, so those values
      // override it. Next comes the variant byte, then focus label, select label, action and text,
      // each preceded by a presence boolean, then four alignment and margin bytes.
      if (this.typeId == 4) {
          Widget template = UiManager.getWidget(in.readShort());
          if (template != null) {
              template.copyInto(this);
          }
          this.variant = in.readByte();
          if (in.readBoolean()) {
              this.setFocusLabel(in.readUTF());
          }
          if (in.readBoolean()) {
              this.setSelectLabel(in.readUTF());
          }
          if (in.readBoolean()) {
              this.setActionName(in.readUTF());
          }
          if (in.readBoolean()) {
              this.setText(in.readUTF());
          }
          this.textAlignX = in.readByte();
          this.textAlignY = in.readByte();
           this.marginX = in.readByte();
           this.marginY = in.readByte();
      }


      super.readSelf(in);
  }

      public void readLayout(DataInputStream in) throws java.io.IOException {
              // Layout data reads in a different order: action, select label, focus label, text,
              // with no variant, alignment or margin bytes.
              if (typeId == 4) {
                  Widget template = UiManager.getWidget(in.readShort());
                  if(template != null)
                      template.copyInto(this);
                  if (in.readBoolean()) {
                      this.setActionName(in.readUTF());
                  }
                  if (in.readBoolean()) {
                      this.setSelectLabel(in.readUTF());
                  }
                  if (in.readBoolean()) {
                      this.setFocusLabel(in.readUTF());
                  }
                  if (in.readBoolean()) {
                      this.setText(in.readUTF());
                  }
              }
              super.readLayout(in);
          }

          public final Object getAttribute(String name) {
                  if (WidgetTags.attributeNames[4].equals(name)) {
                      return (BoolUtil.booleanToString(this.isSelected()));
                  }
                  return super.getAttribute(name);
              }

      public  Widget copyInto(Widget dest)
        {
            StyledActionWidget tag = (StyledActionWidget) dest;
            if (tag == null)
            {
                tag = new StyledActionWidget(typeId);
            }
            super.copyInto(tag);
            tag.variant = this.variant;
            tag.textAlignX = this.textAlignX;
            tag.textAlignY = this.textAlignY;
            tag.marginX = this.marginX;
            tag.marginY = this.marginY;
            // Text is copied here; ActionWidget.copyInto leaves it as it is.
            tag.text = this.text;
            return tag;
        }


}
