// Stand-in for FragNav's FragNavTransactionOptions: the transition and custom animations of one transaction.
package com.ncapdevi.fragnav;

/**
 * Keeps only a transition and two animations; the library's options also hold pop animations and
 * shared elements.
 */
public class FragNavTransactionOptions {

    public static final Companion Companion = new Companion();

    final int transition;
    final int enterAnimation;
    final int exitAnimation;

    private FragNavTransactionOptions(Builder builder) {
        transition = builder.transition;
        enterAnimation = builder.enterAnimation;
        exitAnimation = builder.exitAnimation;
    }

    public static final class Companion {
        public Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private int transition;
        private int enterAnimation;
        private int exitAnimation;

        public Builder setTransition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder setEnterAnimation(int enterAnimation) {
            this.enterAnimation = enterAnimation;
            return this;
        }

        public Builder setExitAnimation(int exitAnimation) {
            this.exitAnimation = exitAnimation;
            return this;
        }

        public FragNavTransactionOptions build() {
            return new FragNavTransactionOptions(this);
        }
    }
}
