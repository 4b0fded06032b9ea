/*
 * Describes one navigation drawer row, with its label, icon and clickability all chosen in the
 * constructor from its EType. Labels come from string resources read through the given Context.
 * Title and delimiter rows are not clickable and keep iconId at 0; the other rows get an icon and
 * stay clickable.
 */
package com.weldalin.client.beans;

import android.content.Context;

import com.weldalin.profitaxi.client.R;

public class DrawerItem {
	public enum EType {
		TYPE_TITLE_1((short)0),
		TYPE_ORDERS((short)1),
		TYPE_TITLE_2((short)2),
		TYPE_MY_ACCOUNT((short)3),
		TYPE_CONTACT((short)4),
		TYPE_DELIMITER((short)5)
		;

		/**
		 * Matches each constant's declaration position, 0 through 5.
		 */
		public short code;

		EType(short code) {
			this.code = code;
		}
	}

	private String label;

	private boolean isClickable = true;

	private int  iconId;

	private EType type;

	public DrawerItem(EType type, Context ctx) {
		this.type = type;

		// The Context is read only inside this switch and is not kept.
		switch (type) {
		case TYPE_TITLE_1:
			this.label = ctx.getString(R.string.orders);
			this.isClickable = false;
			break;
		case TYPE_ORDERS:
			this.label = ctx.getString(R.string.history);
			this.iconId = R.drawable.ic_action_orders;
			break;
		case TYPE_TITLE_2:
			this.label = ctx.getString(R.string.app);
			this.isClickable = false;
			break;
		case TYPE_MY_ACCOUNT:
			this.label = ctx.getString(R.string.my_info);
			this.iconId = R.drawable.ic_action_person;
			break;
		case TYPE_CONTACT:
			this.label = ctx.getString(R.string.contact);
			this.iconId = R.drawable.ic_action_call;
			break;
		case TYPE_DELIMITER:
			// The delimiter is the one type with no string resource lookup; its label is an empty
			// string.
			this.label = "";
			this.isClickable = false;
			break;
		default:
			break;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isClickable() {
		return isClickable;
	}

	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public EType getType() {
		return type;
	}

	/**
	 * Changing the type later does not recompute label, icon or clickability; those keep their
	 * constructor values.
	 */
	public void setType(EType type) {
		this.type = type;
	}
}
