/*
 * Rewrites, during compilation, the javac syntax trees of types annotated with @Repository so that
 * repository method parameters carry the annotations the JDBC layer reads. Each method is first
 * classified by whether it has @Query. Parameters of query methods without a @Param get
 * @Param(name). Parameters of other methods get a @Where with a column derived from the parameter
 * name, plus BETWEEN for Tuple2 types or IN for collections and object arrays. An existing @Where
 * is completed with whichever of column and condition it lacks, and existing annotations are kept.
 * The processor only edits trees in place and never claims the annotation.
 */
package shz.spring.ap;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.AccessibleHelp;
import shz.ast.BaseAnnotationProcessor;
import shz.jdbc.annotation.Repository;
import shz.jdbc.db.DBHelp;
import shz.tuple.Tuple2;

/**
 * Relies on the messager, javacTrees, treeMaker and methodHelp members supplied by
 * BaseAnnotationProcessor.
 */
public final class RepositoryAnnotationProcessor extends BaseAnnotationProcessor {

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Rounds that raised errors and the final round only emit a note; trees are rewritten only
        // in the other rounds.
        if (roundEnv.errorRaised()) {
            this.messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            this.messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:processingOver");
        } else {
            Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(Repository.class);
            for (Element element : elements) {
                // Each annotated element's tree is walked with a translator, so every method
                // declaration in it reaches visitMethodDef.
                JCTree tree = this.javacTrees.getTree(element);
                tree.accept(new TreeTranslator() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        boolean query = false;
                        if (jcMethodDecl.mods != null && jcMethodDecl.mods.annotations != null) {
                            for (JCTree.JCAnnotation a : jcMethodDecl.mods.annotations) {
                                if (a.annotationType == null) { continue;}
                                // @Query is matched by the fully qualified name of the attributed
                                // annotation type. Annotations without a resolved type node are
                                // skipped.
                                if ("shz.jdbc.annotation.Query".equals(a.annotationType.type.toString())) {
                                    query = true;
                                    break;
                                }
                            }
                        }
                        List<JCTree.JCVariableDecl> params = jcMethodDecl.params;
                        for (JCTree.JCVariableDecl param : params) {
                            String type = param.vartype.type.toString();
                            // Generic arguments are cut off so the raw class can be loaded; for
                            // example, "java.util.List<java.lang.Long>" becomes "java.util.List".
                            int idx = type.indexOf('<');
                            if (idx != -1) { type = type.substring(0, idx);}
                            Class<?> cls = AccessibleHelp.forName(type);
                            // Collection subtypes and arrays of reference types count as IN
                            // parameters; primitive arrays such as int[] are not assignable to
                            // Object[]. A type that cannot be loaded is neither IN nor BETWEEN.
                            boolean isIn = cls != null && (Collection.class.isAssignableFrom(cls) || Object[].class.isAssignableFrom(cls));
                            boolean isBetween = cls != null && Tuple2.class.isAssignableFrom(cls);
                            // Parameters without a modifiers node are left untouched.
                            if (param.mods != null) {
                                if (param.mods.annotations == null || param.mods.annotations.length() == 0) {
                                    if (query) {
                                        // A bare parameter of a query method always gets @Param.
                                        param.mods.annotations = List.of(addParam(param));
                                    } else {
                                        // A bare parameter of another method gets @Where only when
                                        // its type is classified. Otherwise it stays unannotated.
                                        JCTree.JCAnnotation a = addWhere(param, cls, isBetween, isIn);
                                        if (a != null) {
                                            param.mods.annotations = List.of(a);
                                        }
                                    }
                                } else {
                                    JCTree.JCAnnotation at = null;
                                    // Looks for the first @Param on query methods, or the first
                                    // @Where on other methods, and skips every other annotation.
                                    for (JCTree.JCAnnotation a : param.mods.annotations) {
                                        if (a.annotationType == null) { continue;}
                                        String s = a.annotationType.type.toString();
                                        if (query) {
                                            if ("shz.jdbc.annotation.Param".equals(s)) {
                                                at = a;
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            if ("shz.jdbc.annotation.Where".equals(s)) {
                                                at = a;
                                            } else {
                                                continue;
                                            }
                                        }
                                        break;
                                    }

                                    // With no matching annotation found, the generated one is
                                    // appended after the existing annotations, so those are kept.
                                    if (at == null) {
                                        ListBuffer<JCTree.JCAnnotation> annotations = new ListBuffer<>();
                                        annotations.appendList(param.mods.annotations);
                                        if (query) {
                                            annotations.append(addParam(param));
                                        } else {
                                            JCTree.JCAnnotation a = addWhere(param, cls, isBetween, isIn);
                                            if (a != null) {
                                                annotations.append(a);
                                            }
                                        }
                                        param.mods.annotations = annotations.toList();
                                    } else if (!query) {
                                        if (at.args == null || at.args.length() == 0) {
                                            // An empty @Where() is filled by the same priority as
                                            // addWhere: a common type gets only a column, then
                                            // Tuple2 gets BETWEEN, then collections and arrays get
                                            // IN. Any other type keeps empty arguments.
                                            if (AccessibleHelp.isCommon(cls)) {
                                                at.args = List.of(
                                                        treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString())))
                                                );
                                            } else if (isBetween) {
                                                at.args = List.of(
                                                        treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString()))),
                                                        treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select("shz.jdbc.enums.Condition.BETWEEN"))
                                                );
                                            } else if (isIn) {
                                                at.args = List.of(
                                                        treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString()))),
                                                        treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select("shz.jdbc.enums.Condition.IN"))
                                                );
                                            }
                                        } else {
                                            // Existing arguments are detected from their source
                                            // text. A column counts only when written as a string
                                            // literal of word characters, dots or underscores, so
                                            // a column given through a constant is not seen and
                                            // another one is appended.
                                            boolean columnExist = false;
                                            boolean conditionExist = false;
                                            Pattern columnPattern = Pattern.compile("column\\s*=\\s*\"[\\w\\._]+\"");
                                            Pattern conditionPattern = Pattern.compile("condition\\s*=\\s*[\\w\\._]+");
                                            for (JCTree.JCExpression arg : at.args) {
                                                String s = arg.toString();
                                                if (!columnExist) {
                                                    Matcher matcher = columnPattern.matcher(s);
                                                    columnExist = matcher.find();
                                                }
                                                if (!conditionExist) {
                                                    Matcher matcher = conditionPattern.matcher(s);
                                                    conditionExist = matcher.find();
                                                }
                                                // The scan stops as soon as both arguments have been
                                                // found.
                                                if (columnExist && conditionExist) {
                                                    break;
                                                }
                                            }
                                            // Existing arguments are copied first, and only the
                                            // missing ones are appended after them.
                                            ListBuffer<JCTree.JCExpression> args = new ListBuffer<>();
                                            args.appendList(at.args);
                                            if (!columnExist) {
                                                args.append(treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString()))));
                                            }
                                            // A condition is added only for BETWEEN or IN
                                            // parameters that have none; a common-type parameter
                                            // never gets one here.
                                            if (!conditionExist && isBetween) {
                                                args.append(treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select("shz.jdbc.enums.Condition.BETWEEN")));
                                            }
                                            if (!conditionExist && isIn) {
                                                args.append(treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select("shz.jdbc.enums.Condition.IN")));
                                            }
                                            at.args = args.toList();
                                        }
                                    }
                                }
                            }
                        }
                        // Continues the normal traversal into the method body and nested trees.
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        // Returning false leaves @Repository unclaimed, so other processors still receive it.
        return false;
    }

    private JCTree.JCAnnotation addParam(JCTree.JCVariableDecl param) {
        return treeMaker.Annotation(
                methodHelp.select("shz.jdbc.annotation.Param"),
                List.of(treeMaker.Literal(param.name.toString()))
        );
    }

    /**
     * Checks isCommon first, then BETWEEN, then IN. It returns null for any other type, and
     * callers then add nothing.
     */
    private JCTree.JCAnnotation addWhere(JCTree.JCVariableDecl param, Class<?> cls, boolean isBetween, boolean isIn) {
        if (AccessibleHelp.isCommon(cls)) {
            return treeMaker.Annotation(
                    methodHelp.select("shz.jdbc.annotation.Where"),
                    List.of(
                            treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString())))
                    )
            );
        } else if (isBetween) {
            return treeMaker.Annotation(
                    methodHelp.select("shz.jdbc.annotation.Where"),
                    List.of(
                            treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString()))),
                            treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select("shz.jdbc.enums.Condition.BETWEEN"))
                    )
            );
        } else if (isIn) {
            return treeMaker.Annotation(
                    methodHelp.select("shz.jdbc.annotation.Where"),
                    List.of(
                            treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(DBHelp.humpToUnderlineLowerCase(param.name.toString()))),
                            treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select("shz.jdbc.enums.Condition.IN"))
                    )
            );
        }
        return null;
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Only @Repository triggers this processor.
        return Collections.singleton(Repository.class.getCanonicalName());
    }
}
