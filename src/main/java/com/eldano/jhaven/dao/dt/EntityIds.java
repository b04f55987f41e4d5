package com.eldano.jhaven.dao.dt;

/**
 * equals/hashCode by id for the entities: two instances of the same row are equal; an entity
 * without an id (not saved yet) is only equal to itself.
 */
final class EntityIds {

	private EntityIds() {
	}

	static boolean equal(Object self, String id, Object other, String otherId) {
		return self == other || (id != null && id.equals(otherId));
	}

	static int hash(Object self, String id) {
		return id == null ? System.identityHashCode(self) : id.hashCode();
	}
}
