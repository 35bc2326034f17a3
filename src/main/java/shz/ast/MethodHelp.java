/*
 * Builds javac expression trees for names: a plain identifier, or a dotted name as a chain of
 * member selections.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Names;

/**
 * 语法树构建工具
 */
public final class MethodHelp {
    private final TreeMaker treeMaker;
    private final Names names;

    public MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    public JCTree.JCIdent ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    public JCTree.JCExpression select(String name) {
        // For example, "java.util.List" becomes Select(Select(Ident(java), util), List).
        String[] parts = name.split("\\.");
        JCTree.JCExpression expression = ident(parts[0]);
        for (int i = 1; i < parts.length; ++i) expression = treeMaker.Select(expression, names.fromString(parts[i]));
        return expression;
    }
}
