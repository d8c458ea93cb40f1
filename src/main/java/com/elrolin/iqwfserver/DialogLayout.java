/*
 * Lays out a container's children as label and field pairs by index: even indices are labels and
 * odd indices are fields. labelWidth and rowHeight feed both preferredLayoutSize and
 * layoutContainer, so the measured size and the placed bounds agree. The minimum size is the
 * preferred size.
 */
package com.elrolin.iqwfserver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays components out in pairs, in the order they were added: the label on the left at the widest
 * label's width, the field on the right taking the rest of the width, one row a pair.
 */
public class DialogLayout implements LayoutManager {

	/**
	 * Separates the label column from the field column, and follows every row, the last included,
	 * in the preferred height.
	 */
	private static final int GAP = 5;

	public DialogLayout() {
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Widest preferred width among the even-index components; 0 for an empty container.
	 */
	private int labelWidth(Container parent) {
		int width = 0;
		for (int i = 0; i < parent.getComponentCount(); i += 2) {
			width = Math.max(width, parent.getComponent(i).getPreferredSize().width);
		}
		return width;
	}

	/**
	 * A row is as tall as the taller of its label and field; a lone label left by an odd count
	 * uses its own height. Example: label 16, field 20 gives 20.
	 */
	private int rowHeight(Container parent, int i) {
		int height = parent.getComponent(i).getPreferredSize().height;
		if (i + 1 < parent.getComponentCount()) {
			height = Math.max(height, parent.getComponent(i + 1).getPreferredSize().height);
		}
		return height;
	}

	/**
	 * Width is the insets plus widest label plus GAP plus widest field; height adds GAP per row,
	 * so two rows of height 20 give 50 plus the insets.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		int fieldWidth = 0;
		int height = 0;
		for (int i = 0; i < parent.getComponentCount(); i += 2) {
			if (i + 1 < parent.getComponentCount()) {
				fieldWidth = Math.max(fieldWidth, parent.getComponent(i + 1).getPreferredSize().width);
			}
			height += rowHeight(parent, i) + GAP;
		}
		Insets insets = parent.getInsets();
		return new Dimension(insets.left + labelWidth(parent) + GAP + fieldWidth + insets.right,
				insets.top + height + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int labelWidth = labelWidth(parent);
		int fieldX = insets.left + labelWidth + GAP;
		// Fields take whatever width is left right of the label column, clamped at 0 when the
		// parent is narrower than that column.
		int fieldWidth = Math.max(0, parent.getWidth() - insets.right - fieldX);
		int y = insets.top;
		for (int i = 0; i < parent.getComponentCount(); i += 2) {
			int height = rowHeight(parent, i);
			parent.getComponent(i).setBounds(insets.left, y, labelWidth, height);
			if (i + 1 < parent.getComponentCount()) {
				parent.getComponent(i + 1).setBounds(fieldX, y, fieldWidth, height);
			}
			y += height + GAP;
		}
	}
}
