/*
 * Base for the creators that derive a new type in the subject's package from the subject's parsed
 * source. It keeps the subject's binding, both forms of its compilation unit and its type
 * declaration for subclasses. It gives each generated unit the subject's imports plus the ROP
 * imports, and builds return statements that yield a type's default value.
 */
package org.alvinex.irop.common.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

@SuppressWarnings("restriction")
public abstract class IROPCreator extends ASTBasedCreator {
  protected TypeDeclaration subjectTD;
  protected ITypeBinding subjectBinding;
  protected CompilationUnit subjectCU;
  protected ICompilationUnit subjectICU;

  public IROPCreator(IType subject,
                     ITypeBinding subjectBinding,
                     ICompilationUnit subjectICU,
                     CompilationUnit subjectCU,
                     TypeDeclaration subjectTD,
                     Options options, 
                     Collection<FieldInfo> fields, 
                     Collection<MethodInfo> methods) throws CoreException {
    super(subject, options, fields, methods);
    this.subjectBinding = subjectBinding;
    this.subjectICU = subjectICU;
    this.subjectCU = subjectCU;
    this.subjectTD = subjectTD;
  }

  @Override
  protected void addImports() {
    // Copying the subject's imports lets code taken from the subject resolve the same simple
    // names.
    copyImports(subjectCU, root);
    ASTUtil.addROPImports(root, options);
  }

  @Override
  protected IPackageFragment getPackage() {
    return subject.getPackageFragment();
  }

  /**
   * Returns the value a Java field of the given type starts with: false for boolean, the null
   * character for char, 0 for other primitives, null for references; for void the statement stays
   * bare. For example, a double return type yields "return 0;", which Java widens.
   */
  protected ReturnStatement createReturnNullStatement(Type type) {
    ReturnStatement nokReturn = ast.newReturnStatement();
    if (type.isPrimitiveType()) {
      PrimitiveType.Code code = ((PrimitiveType) type).getPrimitiveTypeCode();
      
      if (code == PrimitiveType.BOOLEAN) {
        nokReturn.setExpression(ast.newBooleanLiteral(false));
      } else if (code == PrimitiveType.CHAR) {
        CharacterLiteral cl = ast.newCharacterLiteral();
        cl.setCharValue((char) 0); // null character
        nokReturn.setExpression(cl);
      } else if (code == PrimitiveType.VOID) {
        ; // leave return statement empty
      } else {
        NumberLiteral nl = ast.newNumberLiteral();
        nl.setToken("0");
        nokReturn.setExpression(nl);
      }
    } else {
      nokReturn.setExpression(ast.newNullLiteral());
    }
    
    return nokReturn;
  }
}
