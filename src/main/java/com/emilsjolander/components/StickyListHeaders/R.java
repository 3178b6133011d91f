package com.emilsjolander.components.StickyListHeaders;

public final class R {
	public static final class attr {
		/**
		 * 
		 	<p>Must be a boolean value, either "<code>true</code>" or
		 "<code>false</code>".
		 
		 */
		public static final int areHeadersSticky=0x7f01006f;
	}
	public static final class drawable {
		public static final int ic_action_search=0x7f0200b9;
		public static final int ic_launcher=0x7f0200ba;
	}
	public static final class id {
		public static final int __stickylistheaders_divider_view=0x7f0c0000;
		public static final int __stickylistheaders_header_view=0x7f0c0001;
		public static final int __stickylistheaders_list_item_view=0x7f0c0002;
		public static final int __stickylistheaders_list_view=0x7f0c0003;
		public static final int __stickylistheaders_wrapper_view=0x7f0c0004;
	}
	public static final class string {
		public static final int app_name=0x7f06001e;
	}
	public static final class style {
		public static final int AppTheme=0x7f0a0000;
	}
	public static final class styleable {
		public static final int[] StickyListHeadersListView={
			0x7f01006f
		};
		/**
		  <p>
		 * 
		 	<p>Must be a boolean value, either "<code>true</code>" or
		 "<code>false</code>".
		 
		  <p>This symbol is the offset where the {@link R.attr#areHeadersSticky}
		  attribute's value can be found in the {@link #StickyListHeadersListView}
		  array.
		 */
		public static final int StickyListHeadersListView_areHeadersSticky=0;
	};
}
