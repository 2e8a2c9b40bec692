// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components). The stand-in
// charts are given no description text, so they draw none; callers only switch it off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
