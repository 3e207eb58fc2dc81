// Stand-in for the host editor's schema API, which generated entity code calls: not the product.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Store
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** Makes the entity object of a declared type for an entity id. */
interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder {
  /** The types whose new entities the returned factory makes. */
  internal val superclasses = mutableListOf<KClass<*>>()
}

/** Ignored: the store keeps every attribute alike. */
class RTSchemaConstructor(vararg val flags: Boolean)

fun SchemaBuilder.RTsuperclass(superclass: KClass<*>) {
  superclasses += superclass
}

/** The attribute's id, null until it is declared. */
fun SchemaBuilder.RTfindAttribute(property: KProperty1<*, *>): Int? = synchronized(Store) { Store.attributes[property] }

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty1<*, *>) {
  synchronized(Store) { Store.attributes[property] = attribute }
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty1<*, *>, ident: String, schema: RTSchemaConstructor) {
  synchronized(Store) { Store.attributes.getOrPut(property) { ++Store.lastId } }
}

fun attributeValue(eid: Int, attribute: Long): Any? = synchronized(Store) { Store.values[eid to attribute] }

fun setAttributeValue(eid: Int, attribute: Long, value: Any?) {
  synchronized(Store) { Store.values[eid to attribute] = value }
}
