/*
 * Groups the types a refactoring touches into seven categories (roles, anonymous roles, clients,
 * role subclasses, anonymous role subclasses, superclasses and siblings) and caches one parsed AST
 * per compilation unit those types live in. Each add method ignores a type already in its category
 * and parses the type's unit only when no earlier type from that unit was registered, so within
 * one container a unit is parsed at most once. The subject passed to the constructor has its unit
 * parsed but is placed in no category. Getters hand out the live internal collections.
 */
package org.alvinex.irop.common.util.info;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

public class TypeContainer {

	/**
	 * LinkedList keeps insertion order; duplicates are kept out by the contains checks in the add
	 * methods, which compare by equals.
	 */
	private Collection<IType> roles = new LinkedList<IType>();
	private Collection<IType> anonymousRoles = new LinkedList<IType>();
	private Collection<IType> clients = new LinkedList<IType>();
	private Collection<IType> subclassesOfRoles = new LinkedList<IType>();
	private Collection<IType> anonymousSubclassesOfRoles = new LinkedList<IType>();
	private Collection<IType> superclasses = new LinkedList<IType>();
	private Collection<IType> siblings = new LinkedList<IType>();

	/**
	 * Maps a workspace unit to its parsed AST; keys come from getCompilationUnit of the subject
	 * and of each added type.
	 */
	private Map<ICompilationUnit, CompilationUnit> compilationUnits = new HashMap<ICompilationUnit, CompilationUnit>();

	public TypeContainer(IType subject) {
		compilationUnits.put(subject.getCompilationUnit(), ASTUtil.parseCompilationUnit(subject.getCompilationUnit()));
	}

	/**
	 * Adding the same role twice leaves the list unchanged and triggers no second parse; a role
	 * from an already known unit reuses the cached AST.
	 */
	public void addRole(IType role) {
		if (!roles.contains(role)) {
			roles.add(role);
			if (!compilationUnits.containsKey(role.getCompilationUnit())) {
				compilationUnits.put(role.getCompilationUnit(), ASTUtil.parseCompilationUnit(role.getCompilationUnit()));
			}
		}
	}

	public void addAnonymousRole(IType aRole) {
		if (!anonymousRoles.contains(aRole)) {
			anonymousRoles.add(aRole);
			if (!compilationUnits.containsKey(aRole.getCompilationUnit())) {
				compilationUnits.put(aRole.getCompilationUnit(),
						ASTUtil.parseCompilationUnit(aRole.getCompilationUnit()));
			}
		}
	}

	public void addClient(IType client) {
		if (!clients.contains(client)) {
			clients.add(client);
			if (!compilationUnits.containsKey(client.getCompilationUnit())) {
				compilationUnits.put(client.getCompilationUnit(),
						ASTUtil.parseCompilationUnit(client.getCompilationUnit()));
			}
		}
	}

	public void addSubclassOfRole(IType subclassOfRole) {
		if (!subclassesOfRoles.contains(subclassOfRole)) {
			subclassesOfRoles.add(subclassOfRole);
			if (!compilationUnits.containsKey(subclassOfRole.getCompilationUnit())) {
				compilationUnits.put(subclassOfRole.getCompilationUnit(),
						ASTUtil.parseCompilationUnit(subclassOfRole.getCompilationUnit()));
			}
		}
	}

	public void addAnonymousSubclassOfRole(IType aSubclassOfRole) {
		if (!anonymousSubclassesOfRoles.contains(aSubclassOfRole)) {
			anonymousSubclassesOfRoles.add(aSubclassOfRole);
			if (!compilationUnits.containsKey(aSubclassOfRole.getCompilationUnit())) {
				compilationUnits.put(aSubclassOfRole.getCompilationUnit(),
						ASTUtil.parseCompilationUnit(aSubclassOfRole.getCompilationUnit()));
			}
		}
	}

	public void addSuperclass(IType superclass) {
		if (!superclasses.contains(superclass)) {
			superclasses.add(superclass);
			if (!compilationUnits.containsKey(superclass.getCompilationUnit())) {
				compilationUnits.put(superclass.getCompilationUnit(),
						ASTUtil.parseCompilationUnit(superclass.getCompilationUnit()));
			}
		}
	}

	public void addSibling(IType sibling) {
		if (!siblings.contains(sibling)) {
			siblings.add(sibling);
			if (!compilationUnits.containsKey(sibling.getCompilationUnit())) {
				compilationUnits.put(sibling.getCompilationUnit(),
						ASTUtil.parseCompilationUnit(sibling.getCompilationUnit()));
			}
		}
	}

	public Collection<IType> getRoles() {
		return roles;
	}

	public Collection<IType> getAnonymousRoles() {
		return anonymousRoles;
	}

	public Collection<IType> getClients() {
		return clients;
	}

	public Collection<IType> getSubclassesOfRoles() {
		return subclassesOfRoles;
	}

	public Collection<IType> getAnonymousSubclassesOfRoles() {
		return anonymousSubclassesOfRoles;
	}

	public Collection<IType> getSuperclasses() {
		return superclasses;
	}

	public Collection<IType> getSiblings() {
		return siblings;
	}

	public boolean containsRole(IType role) {
		return roles.contains(role);
	}

	public boolean containsAnonymousRole(IType aRole) {
		return anonymousRoles.contains(aRole);
	}

	public boolean containsClient(IType client) {
		return clients.contains(client);
	}

	public boolean containsSubclassOfRole(IType subclassOfRole) {
		return subclassesOfRoles.contains(subclassOfRole);
	}

	public boolean containsAnonymousSubclassOfRole(IType aSubclassOfRole) {
		return anonymousSubclassesOfRoles.contains(aSubclassOfRole);
	}

	public boolean containsSuperclass(IType superclass) {
		return superclasses.contains(superclass);
	}

	public boolean containsSibling(IType sibling) {
		return siblings.contains(sibling);
	}

	/**
	 * True if the type sits in any one of the seven categories; the constructor's subject counts
	 * only if it was also added somewhere.
	 */
	public boolean contains(IType type) {
		if (containsRole(type) || containsAnonymousRole(type) || containsClient(type)
				|| containsSubclassOfRole(type) || containsAnonymousSubclassOfRole(type)
				|| containsSuperclass(type) || containsSibling(type)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Lists element names per named category, e.g. roles A and B with no clients give
		// TypeContainer [roles(A, B) clients() subRoles() ..., while the two anonymous categories
		// appear only as counts.
		StringBuilder string = new StringBuilder("TypeContainer [");

		string.append("roles(");
		if (roles.size() > 0) {
			for (IType role : roles) {
				string.append(role.getElementName() + ", ");
			}
			// Strips the separator after the last name; the size check keeps an empty category
			// from reaching delete with index -1.
			string.delete(string.lastIndexOf(", "), string.length());
		}
		string.append(") ");

		string.append("clients(");
		if (clients.size() > 0) {
			for (IType client : clients) {
				string.append(client.getElementName() + ", ");
			}
			string.delete(string.lastIndexOf(", "), string.length());
		}
		string.append(") ");

		string.append("subRoles(");
		if (subclassesOfRoles.size() > 0) {
			for (IType subRole : subclassesOfRoles) {
				string.append(subRole.getElementName() + ", ");
			}
			string.delete(string.lastIndexOf(", "), string.length());
		}
		string.append(") ");

		string.append("superclasses(");
		if (superclasses.size() > 0) {
			for (IType superclass : superclasses) {
				string.append(superclass.getElementName() + ", ");
			}
			string.delete(string.lastIndexOf(", "), string.length());
		}
		string.append(") ");

		string.append("siblings(");
		if (siblings.size() > 0) {
			for (IType sibling : siblings) {
				string.append(sibling.getElementName() + ", ");
			}
			string.delete(string.lastIndexOf(", "), string.length());
		}
		string.append(") ");

		string.append("anonymousRoles(" + anonymousRoles.size() + ") ");

		string.append("anonymousSubclassesOfRoles(" + anonymousSubclassesOfRoles.size() + ")");

		string.append("]");

		return string.toString();
	}

	/**
	 * Returns null when the type's unit was never registered by the constructor or an add method.
	 */
	public CompilationUnit getCompilationUnit(IType type) {
		return compilationUnits.get(type.getCompilationUnit());
	}

	/**
	 * A live view of the map's entries, one per parsed unit, including the subject's.
	 */
	public Collection<Entry<ICompilationUnit, CompilationUnit>> getAllCompilationUnits() {
		return compilationUnits.entrySet();
	}
}
