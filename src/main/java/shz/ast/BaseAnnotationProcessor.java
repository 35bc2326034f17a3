/*
 * Base for annotation processors that edit javac syntax trees. init takes the compiler's context
 * and prepares the messager, tree lookup, tree factory and a MethodHelp built from them.
 * Subclasses can use these fields only after init has run.
 */
package shz.ast;

import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;

/**
 * 注解处理器基类
 */
public abstract class BaseAnnotationProcessor extends AbstractProcessor {
    protected Messager messager;
    protected JavacTrees javacTrees;
    protected TreeMaker treeMaker;
    protected MethodHelp methodHelp;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        // This cast works only under javac's own processing environment.
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        messager = processingEnv.getMessager();
        javacTrees = JavacTrees.instance(processingEnv);
        treeMaker = TreeMaker.instance(context);
        methodHelp = new MethodHelp(treeMaker, Names.instance(context));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Declaring the latest version keeps the compiler from warning about newer source levels.
        return SourceVersion.latest();
    }
}
