// Stand-in for Minecraft's AbstractBlock (class_4970) and its AbstractBlockState (class_4971).
package net.minecraft;

public abstract class class_4970 {
    public abstract static class class_4971 {
        private final boolean air;

        protected class_4971(boolean air) {
            this.air = air;
        }

        public boolean method_26215() {
            return air;
        }
    }
}
