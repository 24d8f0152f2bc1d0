package androidx.recyclerview;

public final class R
{
	private R()
	{
	}

	public static final class attr
	{
		private attr()
		{
		}

		public static final int recyclerViewStyle = 2130969574;
	}

	public static final class color
	{
		private color()
		{
		}
	}

	public static final class dimen
	{
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131166428;
		public static final int fastscroll_default_thickness = 2131165893;
		public static final int fastscroll_margin = 2131165894;
		public static final int fastscroll_minimum_range = 2131165895;

		private dimen()
		{
		}
	}

	public static final class drawable
	{
		private drawable()
		{
		}
	}

	public static final class id
	{
		public static final int item_touch_helper_previous_elevation = 2131362753;

		private id()
		{
		}
	}

	public static final class integer
	{
		private integer()
		{
		}
	}

	public static final class layout
	{
		private layout()
		{
		}
	}

	public static final class string
	{
		private string()
		{
		}
	}

	public static final class style
	{
		private style()
		{
		}
	}

	public static final class styleable
	{
		public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130969349, 2130969583, 2130969625, 2130969632};
		public static final int RecyclerView_android_clipToPadding = 1;
		public static final int RecyclerView_android_descendantFocusability = 2;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 3;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static final int RecyclerView_layoutManager = 8;
		public static final int RecyclerView_reverseLayout = 9;
		public static final int RecyclerView_spanCount = 10;
		public static final int RecyclerView_stackFromEnd = 11;

		private styleable()
		{
		}
	}
}
