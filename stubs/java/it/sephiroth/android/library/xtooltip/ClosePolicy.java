// Stand-in for the tooltip library's ClosePolicy (it.sephiroth.android.library.xtooltip), which
// can't be had here: whether a touch inside and/or outside the tooltip closes it.
package it.sephiroth.android.library.xtooltip;

public class ClosePolicy {

    final boolean inside;
    final boolean outside;

    private ClosePolicy(boolean inside, boolean outside) {
        this.inside = inside;
        this.outside = outside;
    }

    public static class Builder {
        private boolean inside;
        private boolean outside;

        public Builder inside(boolean value) {
            inside = value;
            return this;
        }

        public Builder outside(boolean value) {
            outside = value;
            return this;
        }

        public ClosePolicy build() {
            return new ClosePolicy(inside, outside);
        }
    }
}
