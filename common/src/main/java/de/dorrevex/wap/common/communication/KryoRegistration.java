/*
 * Configures a Kryo instance so that client and server encode messages alike: unregistered classes
 * are allowed, references are tracked, every record goes through RecordSerializer and every
 * GameField through GameFieldSerializer. register must be called on each Kryo before its first
 * write or read.
 */
package de.dorrevex.wap.common.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.dorrevex.wap.common.communication.dto.GameFieldTransferObject;
import de.dorrevex.wap.common.gamefield.GameField;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;

/**
 * Sets up the Kryo of both ends, client and server, the same way: classes travel by name, shared
 * objects stay shared (the minions of a conversation are those of the game), records go through
 * their canonical constructor and the game field as its transfer object.
 */
public final class KryoRegistration {

    private KryoRegistration() {
    }

    public static void register(Kryo kryo) {
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        // A default serializer for Record applies to every record type, so each message and
        // transfer object uses RecordSerializer.
        kryo.addDefaultSerializer(Record.class, new RecordSerializer());
        kryo.addDefaultSerializer(GameField.class, new GameFieldSerializer());
    }

    private static final class RecordSerializer extends Serializer<Record> {

        @Override
        public void write(Kryo kryo, Output output, Record record) {
            try {
                // Components are written in declaration order, each with its class, so null values
                // and subtypes come back as written. read relies on the same order.
                for (RecordComponent component : record.getClass().getRecordComponents()) {
                    component.getAccessor().setAccessible(true);
                    kryo.writeClassAndObject(output, component.getAccessor().invoke(record));
                }
            } catch (ReflectiveOperationException e) {
                throw new KryoException(e);
            }
        }

        @Override
        public Record read(Kryo kryo, Input input, Class<Record> type) {
            // read takes exactly one value per component, in declaration order.
            RecordComponent[] components = type.getRecordComponents();
            Object[] values = new Object[components.length];
            for (int i = 0; i < components.length; i++) {
                values[i] = kryo.readClassAndObject(input);
            }
            try {
                // The parameter types of the canonical constructor are the component types in
                // order, which is why this lookup finds it.
                Constructor<Record> constructor = type.getDeclaredConstructor(
                        Arrays.stream(components).map(RecordComponent::getType).toArray(Class[]::new));
                // This lets records that are not public be built as well.
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (ReflectiveOperationException e) {
                throw new KryoException(e);
            }
        }
    }

    private static final class GameFieldSerializer extends Serializer<GameField> {

        @Override
        public void write(Kryo kryo, Output output, GameField gameField) {
            // Only the transfer object is written, and read rebuilds the field from it through
            // fromGameFieldTransferObject.
            kryo.writeObject(output, gameField.getGameFieldTransferObject());
        }

        @Override
        public GameField read(Kryo kryo, Input input, Class<GameField> type) {
            return GameField.fromGameFieldTransferObject(kryo.readObject(input, GameFieldTransferObject.class));
        }
    }
}
