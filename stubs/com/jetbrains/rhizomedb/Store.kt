// Stand-in for the host editor's entity store API: a plain in-memory store, not the product.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.*
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow

interface Entity

interface LegacyEntity : Entity

/** What a change may do: create, delete, and register the types a plug-in declares. */
open class ChangeScope {
  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit): E = Store.new(entityClass, init)

  fun delete(entity: Entity) = Store.delete(entity)

  fun register(registrar: SchemaRegistrar) {
    val builder = SchemaBuilder()
    val factory = with(registrar) { builder.registerSchema() }
    builder.superclasses.forEach { Store.factories[it] = factory }
  }
}

fun Entity.exists(): Boolean = synchronized(Store) { this in Store.entities }

fun <E : Entity> E?.takeIfExists(): E? = this?.takeIf { it.exists() }

fun <E : Entity> byEntityType(entityClass: KClass<E>): List<E> =
  synchronized(Store) { Store.entities.filter(entityClass::isInstance) }.map { entityClass.java.cast(it) }

/** The first entity of the property's type whose property holds the value, or null. */
inline fun <reified E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? =
  byEntityType(E::class).firstOrNull { property.get(it) == value }

internal object Store {
  /** The live entities. */
  val entities = LinkedHashSet<Entity>()
  /** The attribute values of the entities that generated code declares, by entity id and attribute id. */
  val values = HashMap<Pair<Int, Long>, Any?>()
  val factories = HashMap<KClass<*>, EntityFactory>()
  val attributes = HashMap<KProperty1<*, *>, Int>()
  val disposeHandlers = HashMap<Entity, MutableList<() -> Unit>>()
  /** Counts the changes made, so queries run again after each. */
  val version = MutableStateFlow(0L)
  /** The last id given to an entity or an attribute. */
  var lastId = 0

  fun <S : ChangeScope, T> change(scope: S, body: S.() -> T): T = synchronized(this) { scope.body().also { version.value++ } }

  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit): E = synchronized(this) {
    val created = factories[entityClass]?.create(++lastId, false) ?: entityClass.java.getDeclaredConstructor().newInstance()
    val entity = entityClass.java.cast(created)
    entities += entity
    entity.init()
    entity
  }

  fun delete(entity: Entity) {
    synchronized(this) {
      if (!entities.remove(entity)) return
      disposeHandlers.remove(entity)?.forEach { it() }
    }
  }
}
