package org.alvinex.irop.common.search;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.util.info.TypeContainer;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

/**
 * The <code>ClientFinder</code> provides a rather generic interface 
 * for a search primitive, e.g., <code>findAccesses</code> for taking care of client or operational pre-analysis one is often faced with
 * in refactorings.
 */
public final class ClientFinder {
	
    /**
     * The subject type
     */
    private IType subject;
    
    /**
     * The container to be used
     */
    private TypeContainer affectedTypes;
    
    /**
     * The precondition container to be used
     */
    private Preconditions preconditions;

    /**
     * Creates a new <code>ClientFinder</code> instance.
     * 
     * @param subject  The subject type
     * @param affectedTypes   The container to be used
     * @param preconditions The precondition container to be used 
     */
    public ClientFinder(IType subject, TypeContainer affectedTypes, Preconditions preconditions) {
        // No argument is checked; a null container only fails once a match is accepted.
        super();
        this.subject = subject;
        this.affectedTypes = affectedTypes;
        this.preconditions = preconditions;
    }

    /**
     * Find clients accessing a specified field.
     * 
     * @param field The field whose clients are to be determined
     * @throws CoreException
     */
    public void findAccesses(IField field)
            throws CoreException {
        // References are matched exactly, and only within the source folders of the field's own
        // project chosen by getSearchScope.
        new SearchEngine().search(
                SearchPattern.createPattern(field, 
                        IJavaSearchConstants.REFERENCES,
                        SearchPattern.R_EXACT_MATCH),
                new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
                SearchEngine.createJavaSearchScope(getSearchScope(field)),
                new ClientFinderSearchRequestor(),
                new NullProgressMonitor());
    }
    
    /**
     * Find clients instantiating a specified type.
     * 
     * @param type The type whose clients are to be determined
     * @throws CoreException
     */
    public void findInstantiations(IType type)
            throws CoreException {
        // Erasure matching also reports instantiations of parameterized forms of the type, e.g.
        // new Box<String>() for Box.
        new SearchEngine().search(
                SearchPattern.createPattern(type, 
                        IJavaSearchConstants.CLASS_INSTANCE_CREATION_TYPE_REFERENCE,
                        SearchPattern.R_ERASURE_MATCH),
                new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
                SearchEngine.createJavaSearchScope(getSearchScope(type)),
                new ClientFinderSearchRequestor(),
                new NullProgressMonitor());
    }

    /**
     * Find clients referencing a specified type.
     * 
     * @param type The type whose clients are to be determined
     * @throws CoreException
     */
    public void findTypeRefs(IType type)
            throws CoreException {
        // Equivalent matching is broader than erasure matching for parameterized references, so
        // more references to the type are reported.
        new SearchEngine().search(
                SearchPattern.createPattern(type, 
                        IJavaSearchConstants.REFERENCES,
                        SearchPattern.R_EQUIVALENT_MATCH),
                new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
                SearchEngine.createJavaSearchScope(getSearchScope(type)),
                new ClientFinderSearchRequestor(),
                new NullProgressMonitor());
    }
    
    /**
     * Returns the set of all existing, non-empty, non-archive, non-read-only, non-external
     * {@link IPackageFragmentRoot} {@link IJavaElement}s of the project containing the specified
     * {@link IJavaElement}.
     * 
     * @param element The {@link IJavaElement} specifying the Eclipse project whose {@link IPackageFragmentRoot} {@link IJavaElement}s should
     *                be processed
     * @return  the set of all qualifying {@link IPackageFragmentRoot} {@link IJavaElement}s of the
     *          project containing <code>element</code>
     * @throws JavaModelException
     */
    private IJavaElement[] getSearchScope(IJavaElement element)
            throws JavaModelException {
        // Archives, read-only, external and empty roots are left out, so only editable source in
        // this project is searched; clients in other projects are never found.
        ArrayList<IPackageFragmentRoot> scope = new ArrayList<IPackageFragmentRoot>();
        for (IPackageFragmentRoot r : element.getJavaProject()
                .getAllPackageFragmentRoots()) {
            if (r.exists() &&
                    !r.isArchive() && !r.isReadOnly() && !r.isExternal() &&
                    r.hasChildren()) {
                scope.add(r);
            }
        }
        // The zero-length array only gives toArray its element type; an empty list yields an empty
        // scope.
        return scope.toArray(new IJavaElement[0]);
    }

    /**
     * Helper class to be used by <code>ClientFinder</code> in search queries.
     */
    private class ClientFinderSearchRequestor
            extends SearchRequestor {
        
        public void acceptSearchMatch(SearchMatch match)
                throws CoreException {
        
            // Only accurate matches in workspace files are handled, because the element lookup
            // below needs a compilation unit created from an IFile.
            if (match.getAccuracy() != SearchMatch.A_ACCURATE ||
                    !(match.getResource() instanceof IFile)) {
            
                // inaccurate matches or those not located in a file
                // are not of interest for our search
                return;
            }
        
            // The file is opened as a compilation unit in order to map the match offset back to a
            // Java element.
            ICompilationUnit found = JavaCore
                    .createCompilationUnitFrom((IFile) match.getResource());
            
            // Given the offset, find the element matched
            IJavaElement hit = found.getElementAt(match.getOffset());
            
            // Find the enclosing type of the element matched
            while (hit != null &&
                    !(hit instanceof IType) &&
                    hit.getParent() != null) {
                // Walks up until a type is reached; if the chain ends first, hit is no IType and
                // the match is ignored.
                hit = hit.getParent();
            }
            
            // A client is added once, is never the subject itself, and is recorded only if
            // ASTUtil.checkType accepts it against the shared preconditions.
            if (hit instanceof IType &&
                    !hit.equals(subject) &&
                    !affectedTypes.contains((IType) hit) &&
                    ASTUtil.checkType((IType) hit,
                            preconditions)) {
                affectedTypes.addClient((IType) hit);
            }
        }
    }
}
