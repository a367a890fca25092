package com.privevik.cloud.paascommon.utils;

import java.util.TreeMap;

/**
 * 左匹配 (前缀) 规则的多模式匹配器, 由 com.hankcs 的 Aho-Corasick 双数组 trie 完成匹配
 */
public class AhoCorasickDoubleArrayTrie<V> {

    private final com.hankcs.algorithm.AhoCorasickDoubleArrayTrie<V> trie = new com.hankcs.algorithm.AhoCorasickDoubleArrayTrie<>();

    public AhoCorasickDoubleArrayTrie(TreeMap<String, V> map) {
        trie.build(map);
    }

    /**
     * 查找 text 中从 begin 位置开始的所有规则, 依次交给 hit 处理; hit 返回 false 时停止
     */
    public void parseText(int begin, String text, IHit<V> hit) {
        trie.parseText(text, (com.hankcs.algorithm.AhoCorasickDoubleArrayTrie.IHitCancellable<V>)
                (start, end, value) -> start != begin || hit.hit(start, end, value));
    }

    public interface IHit<V> {
        /**
         * @return false 时停止匹配
         */
        boolean hit(int begin, int end, V value);
    }
}
