/*
 * Holds one element placed on a Song: position, scale, colorValue, fontName, kind and weight, plus
 * either an ordered list of MidiTrigger children (kind 0) or two int parameters and a text label.
 * matchesContent decides whether two elements carry the same content, and copyForOwner duplicates
 * one onto another Song.
 */
package com.quabevel.mobilesheetspro.database;

import java.util.ArrayList;

/**
 * A smart button (SmartButtons row): groupId is its Id, fontName the Label, originX/Y the position,
 * colorValue the page, scaleX/Y the zoom, kind the Action, paramA and paramB the Value and Value2,
 * label the File and weight the Size; children are its MIDI commands.
 */
public class DrawElement {
    /**
     * offsetX and offsetY are set by no constructor; copyForOwner carries them over but
     * matchesContent ignores them.
     */
    public float originX, originY, offsetX, offsetY;
    public int colorValue;
    public Song owner;
    public ArrayList<MidiTrigger> children;
    public int groupId = -1;
    public String fontName;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public int kind;
    public int paramA = -1;
    public int paramB;
    public boolean locked = false;
    public String label = "";
    public int weight = 1;

    public DrawElement(int groupId, String fontName, float originX, float originY, int rgb, float scaleX, float scaleY, int kind, int param1, int param2, String text, int weight, Song owner) {
        this.groupId = groupId;
        this.fontName = fontName;
        this.originX = originX;
        this.originY = originY;
        this.colorValue = rgb;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.owner = owner;
        this.kind = kind;
        this.paramA = param1;
        this.paramB = param2;
        this.label = text;
        this.weight = weight;
    }

    /**
     * Leaves paramA at -1, paramB at 0 and label empty.
     */
    public DrawElement(int groupId, String fontName, float originX, float originY, int rgb, float scaleX, float scaleY, ArrayList<MidiTrigger> elements, int weight, Song owner) {
        kind = 0;
        this.fontName = fontName;
        this.groupId = groupId;
        this.originX = originX;
        this.originY = originY;
        this.colorValue = rgb;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.owner = owner;
        this.children = elements;
        this.weight = weight;
    }

    public DrawElement() { }

    /**
     * Compares the shared fields first, then by kind: 0 compares children in order with
     * MidiTrigger.sameTrigger, 9 and 14 the label, 13 the label and paramA, 7 paramA and paramB,
     * and other kinds nothing more. groupId, colorValue, owner and locked are never compared. Both
     * fontName values, and for kind 0 both child lists, must be non-null. For example, two kind 7
     * elements that differ only in paramB, 3 against 4, do not match.
     */
    public boolean matchesContent(DrawElement composite) {
        boolean result = fontName.equals(composite.fontName) &&
                originX == composite.originX &&
                originY == composite.originY &&
                scaleX == composite.scaleX &&
                scaleY == composite.scaleY &&
                kind == composite.kind &&
                weight == composite.weight;
        if(!result) {
            return false;
        }

        switch (kind) {
            case 0:
                int numChildren = children.size();
                result = (numChildren == composite.children.size());
                if(result) {
                    for(int i = 0; i < numChildren; i++) {
                        MidiTrigger me = children.get(i);
                        MidiTrigger child = composite.children.get(i);
                        if (!MidiTrigger.sameTrigger(me, child)) {
                            result = false;
                            break;
                        }
                    }
                }
                break;
            case 9:
            case 14:
                result = label.equals(composite.label);
                break;
            case 13:
                result = label.equals(composite.label) && paramA == composite.paramA;
                break;
            case 7:
                result = paramA == composite.paramA && paramB == composite.paramB;
                break;
            default: break;
        }
        return result;
    }

    /**
     * Kind 0 with a non-null list gets each MidiTrigger cloned, so edits to the copy's triggers do
     * not reach the source. Every other element goes through the scalar constructor, so no child
     * list is carried over. locked is not copied and starts false.
     */
    public DrawElement copyForOwner(Song target) {
        DrawElement copy;
        if(children != null && kind == 0) {
            ArrayList<MidiTrigger> triggers = new ArrayList<>(children.size());
            for(MidiTrigger child : children) {
                triggers.add(child.clone());
            }
            copy = new DrawElement(groupId, fontName, originX, originY, colorValue, scaleX, scaleY, triggers, weight, target);
        }
        else {
            copy = new DrawElement(groupId, fontName, originX, originY, colorValue, scaleX, scaleY, kind, paramA, paramB, label, weight, target);
        }
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        return copy;
    }
}
