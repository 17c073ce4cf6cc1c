/*
 * Immutable value grouping a grade level, its display name and a drawable resource id shared by
 * ranks.
 */
package com.velbetec.speechtrainer.userdata.ranking;

public class Grade {
    public final int Level;
    public final String Name;
    public final int DrawableId;

    public Grade(int level, String name, int drawableId) {
        Level = level;
        Name = name;
        DrawableId = drawableId;
    }
}
