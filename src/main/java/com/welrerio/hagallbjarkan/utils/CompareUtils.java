/*
 * Diffs two lists of possibly different element types with a caller-supplied matching predicate.
 * compareList returns a builder; filter, newList and remove store the predicate and callbacks.
 * execute then reports each old element with no match in the new list as removed and each new
 * element with no match in the old list as added. Matching is a nested scan, so cost grows with
 * the product of the two list sizes.
 */
package com.welrerio.hagallbjarkan.utils;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.function.BiPredicate;

import java.util.List;

public class CompareUtils {

    /**
     * 对比两个集合
     */
    public static <T, T2> CompareFuture<T, T2> compareList(List<T> oldList, List<T2> newList) {
        return new CompareFuture<>(oldList, newList);
    }

    public static class CompareFuture<T, T2> {

        private final List<T> sourceList;
        private final List<T2> targetList;
        /**
         * Returning true means the pair matches; execute calls it without a null check whenever
         * both lists are non-empty.
         */
        private BiPredicate<T, T2> predicate;
        private Consumer<T2> newListConsumer;
        private Consumer<T> removeConsumer;

        public CompareFuture(List<T> sourceList, List<T2> targetList) {
            this.sourceList = sourceList;
            this.targetList = targetList;
        }

        /**
         * 执行，对比 sourceList 和 targetList 的变化
         */
        public void execute() {
            // 开始对比
            for (T source : sourceList) {
                // For old [1, 2] and new [2, 3] under equality, 1 is reported removed here and 3
                // added in the second loop, while 2 matches and is reported by neither.
                boolean isSame = false;
                for (T2 target : targetList) {
                    if (predicate.test(source, target)) {
                        isSame = true;
                        break;
                    }
                }
                // Duplicates are not paired off: old [2, 2] against new [2] reports nothing,
                // because each old 2 matches the same new 2.
                if (!isSame) {
                    // 被删除的数据
                    if (removeConsumer != null) {
                        removeConsumer.accept(source);
                    }
                }
            }
            for (T2 target : targetList) {
                boolean isSame = false;
                for (T source : sourceList) {
                    if (predicate.test(source, target)) {
                        isSame = true;
                        break;
                    }
                }
                if (!isSame) {
                    // 新的数据
                    if (newListConsumer != null) {
                        newListConsumer.accept(target);
                    }
                }
            }
        }

        /**
         * 过滤器，回调参数一个是旧的结构，一个是新的结构，返回 true 则忽略掉
         */
        public CompareFuture<T, T2> filter(BiPredicate<T, T2> predicate) {
            this.predicate = predicate;
            return this;
        }

        /**
         * 新的结构回调接口，意味着新增的项
         */
        public CompareFuture<T, T2> newList(Consumer<T2> onNewListConsumer) {
            this.newListConsumer = onNewListConsumer;
            return this;
        }

        /**
         * 删除项回调接口
         */
        public CompareFuture<T, T2> remove(Consumer<T> onRemoveConsumer) {
            this.removeConsumer = onRemoveConsumer;
            return this;
        }
    }
}
