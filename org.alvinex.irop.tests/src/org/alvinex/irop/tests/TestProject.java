/*
 * Wraps one Java project in the test workspace for the tests. The constructor creates it fresh,
 * with a src source folder, bin output and 1.8 compliance; add writes compilation units into src,
 * build does a full build and returns its error markers, and run starts a main class from bin in a
 * separate JVM. perform runs a refactoring's checks and change in the order its wizard uses, and
 * refactor chains these steps so a test gets clean builds around the refactoring and the main
 * class's output from before it.
 */
package org.alvinex.irop.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/** A Java project (compliance 1.8, JRE container) in the test workspace, and what tests do with it. */
public class TestProject {

	/**
	 * One shared monitor for every workspace call; it only absorbs progress reports.
	 */
	private static final NullProgressMonitor PM = new NullProgressMonitor();

	public final IJavaProject javaProject;
	private final IPackageFragmentRoot src;

	public TestProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// A project with the same name is deleted together with its files, so each test starts
		// empty; tests sharing a name would wipe each other's project.
		if (project.exists())
			project.delete(true, true, PM);
		project.create(PM);
		project.open(PM);
		IProjectDescription description = project.getDescription();
		// The Java nature becomes the project's only nature, which lets JavaCore.create wrap it as
		// a Java project.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, PM);
		javaProject = JavaCore.create(project);
		project.getFolder("src").create(true, true, PM);
		// Sources come only from src, and compiled classes go to bin, the folder run puts on the
		// class path.
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), PM);
		// getOptions(false) returns just the project-specific options, so 1.8 compliance is stored
		// on this project and not for the whole workspace.
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions(JavaCore.VERSION_1_8, options);
		javaProject.setOptions(options);
		src = javaProject.getPackageFragmentRoot(project.getFolder("src"));
	}

	/** Adds a compilation unit; its package comes from the source's package declaration. */
	public ICompilationUnit add(String typeName, String source) throws CoreException {
		// Only a package declaration at the very start of the source counts, because ^ anchors at
		// the input's start without MULTILINE; otherwise the unit goes into the default package
		// "". For "package shop;\n..." pkg is "shop".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^package ([\\w.]+);").matcher(source);
		String pkg = m.find() ? m.group(1) : "";
		// The force flags let an existing package be reused and an existing unit of the same name
		// be overwritten.
		return src.createPackageFragment(pkg, true, PM).createCompilationUnit(typeName + ".java", source, true, PM);
	}

	public IType type(String qualifiedName) throws CoreException {
		return javaProject.findType(qualifiedName);
	}

	public IFile file(String path) {
		return javaProject.getProject().getFile("src/" + path);
	}

	/** Builds the project and lists its error markers. */
	public List<String> build() throws CoreException {
		IProject project = javaProject.getProject();
		// A full build brings the markers up to date. PROBLEM markers and their subtypes are
		// collected, and only those of error severity are listed as "File.java: message"; a marker
		// without a severity reads as 0 and is skipped.
		project.build(IncrementalProjectBuilder.FULL_BUILD, PM);
		List<String> errors = new ArrayList<>();
		for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
			if (marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR)
				errors.add(marker.getResource().getName() + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
		return errors;
	}

	/** Runs a main class from the project's output folder and returns what it printed. */
	public String run(String mainClass) throws Exception {
		File bin = javaProject.getProject().getFolder("bin").getLocation().toFile();
		// Uses the java launcher of the JVM running the tests, with only bin on the class path.
		// Error output is merged in, so an uncaught exception's trace becomes part of the returned
		// text.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", bin.getPath(),
				mainClass).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			in.transferTo(out);
		}
		// The output is read to its end before waiting, which keeps the child from stalling on a
		// full pipe; the exit code is not checked.
		process.waitFor();
		return out.toString();
	}

	/** Drives a refactoring as its wizard does; returns the final status, performing only without errors. */
	public static RefactoringStatus perform(Refactoring refactoring) throws CoreException {
		// Any error, fatal included, returns right after the initial checks, so final checks and
		// the change never run on a rejected subject. The returned status merges both checks.
		RefactoringStatus status = refactoring.checkInitialConditions(PM);
		if (status.hasError())
			return status;
		status.merge(refactoring.checkFinalConditions(PM));
		if (status.hasError())
			return status;
		Change change = refactoring.createChange(PM);
		// The change records its validation data before perform, as in the wizard's sequence.
		change.initializeValidationData(PM);
		change.perform(PM);
		return status;
	}

	/**
	 * Lets tests pass a constructor reference such as ROPRefactoring::new.
	 */
	public interface RefactoringFactory {
		Refactoring create(IType subject) throws Exception;
	}

	/**
	 * Builds the project without errors, runs the main class, performs the refactoring on the subject
	 * without errors, builds again without errors and returns what the main class printed before.
	 */
	public String refactor(RefactoringFactory factory, String subject, String mainClass) throws Exception {
		// The first build also fills bin, from which run loads the classes.
		assertEquals(List.of(), build());
		String before = run(mainClass);
		RefactoringStatus status = perform(factory.create(type(subject)));
		assertFalse(status.hasError(), status.toString());
		assertEquals(List.of(), build());
		return before;
	}
}
