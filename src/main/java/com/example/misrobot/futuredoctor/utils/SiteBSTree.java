/*
 * Sorts names by their letter keys in an unbalanced binary search tree: insert walks down from the
 * root and hangs each new node on an empty child, and inOrder reads the nodes back in key order as
 * SchoolInfo pairs. Keys are compared with String.compareTo, so "#" groups ahead of "A", and a
 * null key, stored as "", comes before everything. The tree only grows; nothing is ever removed.
 */
package com.example.misrobot.futuredoctor.utils;

import com.example.misrobot.futuredoctor.Bean.SchoolInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * 以字符串（拼音首字母）为键的二叉查找树，用于将单位名称按拼音排序。
 * 相同的键全部保留（插入到右子树），中序遍历时按插入顺序排列。
 *
 * @param <T> 值的类型（单位名称）
 */
public class SiteBSTree<T> {

    private static class Node<T> {
        final String key;
        final T value;
        Node<T> left;
        Node<T> right;

        Node(String key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    private Node<T> mRoot = null;

    /**
     * 插入一个节点
     *
     * @param key   键（拼音首字母）
     * @param value 值（单位名称）
     */
    public void insert(String key, T value) {
        Node<T> node = new Node<T>(key == null ? "" : key, value);
        if (mRoot == null) {
            mRoot = node;
            return;
        }
        // Walks iteratively, so keys that arrive already sorted, which build a one-sided chain as
        // deep as the node count, cannot overflow the call stack.
        Node<T> cur = mRoot;
        while (true) {
            // For example, inserting B:x, A:y, B:z puts y to the left of x and z to the right of
            // x, so inOrder yields A:y, B:x, B:z.
            if (node.key.compareTo(cur.key) < 0) {
                if (cur.left == null) {
                    cur.left = node;
                    return;
                }
                cur = cur.left;
            } else {
                // 键相同时放入右子树，保证重复键都保留且保持插入顺序
                if (cur.right == null) {
                    cur.right = node;
                    return;
                }
                cur = cur.right;
            }
        }
    }

    /**
     * 中序遍历
     *
     * @return 按键排序的单位列表：name 为值，pinyin 为键
     */
    public List<SchoolInfo> inOrder() {
        List<SchoolInfo> result = new ArrayList<SchoolInfo>();
        Deque<Node<T>> stack = new ArrayDeque<Node<T>>();
        Node<T> cur = mRoot;
        // Uses an explicit stack for the same reason as insert: a chain of equal keys can be as
        // deep as the node count.
        while (cur != null || !stack.isEmpty()) {
            while (cur != null) {
                stack.push(cur);
                cur = cur.left;
            }
            cur = stack.pop();
            // A null value stays a null name; any other value becomes its toString text.
            result.add(new SchoolInfo(cur.value == null ? null : String.valueOf(cur.value), cur.key));
            cur = cur.right;
        }
        return result;
    }
}
