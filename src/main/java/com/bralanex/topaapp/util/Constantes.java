/*
 * Holds shared date and time formatters, a single Calendar and three fixed lists of place names,
 * one list per country field, all built once when the class is first used. The field initializers
 * run first and create the formatters, the Calendar and three empty ArrayLists. The three static
 * blocks then fill the lists in textual order: Argentina first, then Paraguay, then Peru. Nothing
 * here is rebuilt or reset afterwards, so every caller shares the same instances, and a change
 * made through one reference is seen by all others.
 */
package com.bralanex.topaapp.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every member is static and no constructor is declared, so Java supplies a public no-argument
 * one, and an instance of the class carries no state of its own.
 */
public class Constantes {
    /**
     * Pattern is two-digit day, two-digit month and four-digit year, joined by hyphens. Parsing is
     * lenient by default, so a day of 32 rolls over into the next month instead of throwing a
     * ParseException.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * HH is the 24-hour clock (00 to 23), so no AM/PM marker is needed. Uppercase MM is the month
     * and lowercase mm the minutes, so swapping their case would silently mix up the two fields.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Created once at class initialization in the default time zone and locale, holding the moment
     * the class was first loaded. It is a single mutable object, so any caller that sets or adds
     * to it changes the value every other caller reads.
     */
    public static final Calendar cal = Calendar.getInstance();
    /**
     * Only the reference is final: the list itself stays mutable, so entries added or removed by
     * any caller persist for the rest of the process. The static blocks below fill it, and they
     * must stay after these declarations because a static block cannot use a static field declared
     * further down.
     */
    public static final ArrayList<String> paraguay = new ArrayList<>();
    /**
     * Filled by the last static block, after the Argentina and Paraguay lists are complete.
     */
    public static final ArrayList<String> peru = new ArrayList<>();
    /**
     * Filled by the first static block, so it is complete before the other two lists get any
     * entries.
     */
    public static final ArrayList<String> argentina = new ArrayList<>();

    static {
        // Six entries, index 0 ("Neuquén") through 5 ("Centenario"). ArrayList keeps insertion
        // order, so callers that read by index get exactly this order.
        argentina.add( "Neuquén" );
        argentina.add( "Cipolletti" );
        argentina.add( "Gral. Fernández Oro" );
        argentina.add( "Cinco Saltos" );
        argentina.add( "Plottier" );
        argentina.add( "Centenario" );
    }

    static {
        // 254 entries, kept in insertion order and not sorted. Lookups such as contains or indexOf
        // use String.equals, which is case-sensitive and accent-exact, so "Asuncion" without the
        // accent does not match the "Asunción" at index 0.
        paraguay.add("Asunción");
        paraguay.add("Lambaré");
        paraguay.add("Fernando de la Mora");
        paraguay.add("San Lorenzo");
        paraguay.add("Capiatá");
        paraguay.add("Itaguá");
        paraguay.add("Luque");
        paraguay.add("Limpio");
        // Index 8. Under String.compareTo, "Ñ" (U+00D1) sorts after "Z", so a plain
        // Collections.sort would move this entry to the end rather than placing it next to "N"
        // names; an accent-aware order would need a java.text.Collator.
        paraguay.add("Ñemby");
        paraguay.add("Caaguazú");
        paraguay.add("Coronel Oviedo");
        paraguay.add("Pedro Juan Caballero");
        paraguay.add("Mariano Roque Alonso");
        paraguay.add("Ciudad del Este");
        paraguay.add("Presidente Franco");
        paraguay.add("Minga Guazú");
        paraguay.add("Encarnación");
        paraguay.add("Concepción");
        paraguay.add("Hernandarias");
        paraguay.add("Villa Elisa");
        paraguay.add("Itá");
        paraguay.add("Areguá");
        paraguay.add("Villarrica");
        paraguay.add("San Antonio");
        paraguay.add("Horqueta");
        paraguay.add("Caacupé");
        paraguay.add("San Estanislao");
        paraguay.add("Curuguaty");
        paraguay.add("Cambyretá");
        paraguay.add("Julián Augusto Saldívar");
        paraguay.add("Ypané");
        paraguay.add("Villa Hayes");
        paraguay.add("Capiibary");
        paraguay.add("Santa Rosa del Aguaray");
        paraguay.add("Villeta");
        paraguay.add("San Juan Nepomuceno");
        paraguay.add("Itakyry");
        paraguay.add("Doctor Juan Eulogio Estigarribia");
        paraguay.add("Carapeguá");
        paraguay.add("San Pedro de Ycuamandiyú");
        paraguay.add("Yhú");
        paraguay.add("Guarambaré");
        paraguay.add("San Pedro del Paraná");
        paraguay.add("Salto del Guairá");
        paraguay.add("Repatriación");
        paraguay.add("San Ignacio Guazú");
        paraguay.add("Pilar");
        paraguay.add("Abaí");
        paraguay.add("Tobatí");
        paraguay.add("Santa Rita");
        paraguay.add("Yaguarón");
        paraguay.add("Yby Yaú");
        paraguay.add("Guayaibí");
        paraguay.add("Tomás Romero Pereira");
        paraguay.add("Choré");
        paraguay.add("Mariscal José Félix Estigarribia");
        paraguay.add("Piribebuy");
        paraguay.add("Yasy Cañy");
        paraguay.add("Independencia");
        paraguay.add("Ypacaraí");
        paraguay.add("Paso Yobái");
        paraguay.add("Caazapá");
        paraguay.add("Teniente Primero Manuel Irala Fernández");
        // The apostrophe needs no escaping inside a Java double-quoted literal, so it is stored
        // exactly as written here.
        paraguay.add("Juan Emilio O'Leary");
        paraguay.add("General Isidoro Resquín");
        paraguay.add("Ybycuí");
        paraguay.add("Arroyos y Esteros");
        paraguay.add("Doctor Juan Manuel Frutos");
        paraguay.add("Edelira");
        paraguay.add("Liberación");
        paraguay.add("General Elizardo Aquino");
        paraguay.add("Paraguarí");
        paraguay.add("Eusebio Ayala");
        paraguay.add("San Rafael del Paraná");
        paraguay.add("San Juan Bautista");
        paraguay.add("Yuty");
        paraguay.add("Doctor Juan León Mallorquín");
        paraguay.add("Quiindy");
        paraguay.add("Natalio");
        paraguay.add("Coronel José Félix Bogado");
        paraguay.add("Benjamín Aceval");
        paraguay.add("Carlos Antonio López");
        paraguay.add("San José de los Arroyos");
        paraguay.add("Capitán Bado");
        paraguay.add("Loreto");
        paraguay.add("Emboscada");
        paraguay.add("Santa Rosa de Lima");
        paraguay.add("Ayolas");
        paraguay.add("Tres de Mayo");
        paraguay.add("Filadelfia");
        paraguay.add("Tavaí");
        paraguay.add("San Joaquín");
        paraguay.add("Pirayú");
        paraguay.add("Alto Verá");
        paraguay.add("Raúl Arsenio Oviedo");
        paraguay.add("Villa Ygatimí");
        paraguay.add("Itapúa Poty");
        paraguay.add("Atyrá");
        paraguay.add("Obligado");
        paraguay.add("Loma Plata");
        paraguay.add("Bella Vista Norte");
        paraguay.add("Acahay");
        paraguay.add("Carayaó");
        paraguay.add("Tacuatí");
        paraguay.add("Yrybucuá");
        paraguay.add("Mayor Julio Dionisio Otaño");
        paraguay.add("Minga Porá");
        paraguay.add("Hohenau");
        paraguay.add("Mbuyapey");
        paraguay.add("Tembiaporá");
        paraguay.add("Altos");
        paraguay.add("Ybyrarobaná");
        paraguay.add("Capitán Meza");
        paraguay.add("Bella Vista");
        paraguay.add("Caraguatay");
        paraguay.add("Capitán Miranda");
        paraguay.add("Yatytay");
        paraguay.add("General Artigas");
        paraguay.add("Santa Rosa del Mbutuy");
        paraguay.add("Nueva Esperanza");
        paraguay.add("Yataity del Norte");
        paraguay.add("Belén");
        paraguay.add("San Roque González de Santa Cruz");
        paraguay.add("San Alberto");
        // Index 124 here, and the same string is also index 0 in the Peru list, so a lookup that
        // searches more than one list matches both countries for this name.
        paraguay.add("Lima");
        paraguay.add("Nueva Italia");
        paraguay.add("General Francisco Caballero Álvarez");
        paraguay.add("San Bernardino");
        paraguay.add("Vaquería");
        paraguay.add("Itacurubí del Rosario");
        paraguay.add("Yby Pytá");
        paraguay.add("San Lázaro");
        paraguay.add("Yguazú");
        paraguay.add("Villa del Rosario");
        paraguay.add("Itacurubí de la Cordillera");
        paraguay.add("José Domingo Ocampos");
        paraguay.add("Capitán Mauricio José Troche");
        paraguay.add("San Cristóbal");
        paraguay.add("Los Cedrales");
        // Begins with digits, which come before letters in String.compareTo, so a plain sort would
        // place this entry first.
        paraguay.add("25 de Diciembre");
        paraguay.add("Borja");
        paraguay.add("Tres de Febrero");
        paraguay.add("Fram");
        paraguay.add("Puerto Pinasco");
        paraguay.add("Corpus Christi");
        paraguay.add("San Cosme y Damián");
        paraguay.add("Ñacunday");
        paraguay.add("San Juan del Paraná");
        paraguay.add("Trinidad");
        // The periods and spaces are part of the stored value, so an exact match must reproduce
        // them character for character.
        paraguay.add("R. I. Tres Corrales");
        paraguay.add("Alberdi");
        paraguay.add("Iturbe");
        paraguay.add("Pirapó");
        paraguay.add("Doctor Raúl Peña");
        paraguay.add("Mbaracayú");
        paraguay.add("La Paloma del Espíritu Santo");
        paraguay.add("Santa María de Fe");
        paraguay.add("Azotey");
        paraguay.add("Carmen del Paraná");
        paraguay.add("Katueté");
        paraguay.add("Escobar");
        paraguay.add("Mbocayaty del Guairá");
        paraguay.add("Ypejhú");
        paraguay.add("General Eugenio Alejandrino Garay");
        paraguay.add("Caapucú");
        paraguay.add("Tavapy");
        paraguay.add("General Delgado");
        paraguay.add("Isla Pucú");
        paraguay.add("Itapé");
        paraguay.add("Doctor Cecilio Báez");
        paraguay.add("Nueva Alborada");
        paraguay.add("Zanja Pytá");
        paraguay.add("Quyquyhó");
        paraguay.add("Ybytymí");
        paraguay.add("Santa Rosa del Monday");
        paraguay.add("General Bernardino Caballero");
        paraguay.add("Unión");
        paraguay.add("Mariscal Francisco Solano López");
        paraguay.add("Sargento José Félix López");
        paraguay.add("Valenzuela");
        paraguay.add("José A. Fassardi");
        paraguay.add("Fulgencio Yegros");
        paraguay.add("Juan de Mena");
        paraguay.add("Sapucai");
        paraguay.add("Primero de Marzo");
        paraguay.add("Nueva Germania");
        paraguay.add("Coronel Martínez");
        paraguay.add("Santiago");
        paraguay.add("Jesús");
        paraguay.add("General Higinio Morínigo");
        paraguay.add("Simón Bolívar");
        paraguay.add("Naranjal");
        paraguay.add("Buena Vista");
        paraguay.add("Iruña");
        paraguay.add("Félix Pérez Cardozo");
        paraguay.add("Puerto Casado");
        paraguay.add("Domingo Martínez de Irala");
        paraguay.add("Nanawa");
        paraguay.add("San Miguel");
        paraguay.add("San Juan Bautista del Ñeembucú");
        paraguay.add("La Colmena");
        paraguay.add("Doctor Moisés Santiago Bertoni");
        paraguay.add("Cerrito");
        paraguay.add("San Alfredo");
        paraguay.add("La Pastora");
        paraguay.add("Santa Elena");
        paraguay.add("Nueva Toledo");
        paraguay.add("Nueva Londres");
        paraguay.add("Natalicio Talavera");
        paraguay.add("José Leandro Oviedo");
        paraguay.add("Maciel");
        paraguay.add("Yataity del Guairá");
        paraguay.add("Tebicuarymí");
        paraguay.add("Capitán Carmelo Peralta");
        paraguay.add("Santa Fe del Paraná");
        paraguay.add("San José Obrero");
        paraguay.add("Fuerte Olimpo");
        paraguay.add("Karapaí");
        paraguay.add("Mayor José de Jesús Martínez");
        paraguay.add("Mbocayaty del Yhaguy");
        paraguay.add("Antequera");
        paraguay.add("Paso Barreto");
        paraguay.add("José Falcón");
        paraguay.add("General José Eduvigis Díaz");
        paraguay.add("Nueva Colombia");
        paraguay.add("Tacuaras");
        paraguay.add("Villa Oliva");
        paraguay.add("San Pablo");
        paraguay.add("San Patricio");
        paraguay.add("Laureles");
        paraguay.add("Villa Florida");
        paraguay.add("Ñumí");
        paraguay.add("Loma Grande");
        paraguay.add("Teniente Esteban Martínez");
        paraguay.add("La Paz");
        paraguay.add("Itanará");
        paraguay.add("General José María Bruguez");
        paraguay.add("Tebicuary");
        paraguay.add("Humaitá");
        paraguay.add("San Salvador");
        paraguay.add("Isla Umbú");
        paraguay.add("Yabebyry");
        paraguay.add("Bahía Negra");
        paraguay.add("Villalbín");
        paraguay.add("Guazú Cuá");
        paraguay.add("Paso de Patria");
        paraguay.add("Desmochados");
        paraguay.add("Doctor Bottrell");
        paraguay.add("Villa Franca");
        paraguay.add("San Carlos del Apa");
        paraguay.add("Maracaná");
        paraguay.add("María Antonia");
        paraguay.add("San Vicente Pancholo");
        // Last entry, index 253, which makes the list size 254.
        paraguay.add("Arroyito");


    }

    static {
        // 53 entries, index 0 ("Lima") through 52, filled last of the three lists.
        peru.add("Lima");
        peru.add("Arequipa");
        peru.add("Trujillo");
        peru.add("Chiclayo");
        peru.add("Iquitos");
        peru.add("Piura");
        peru.add("Cusco");
        peru.add("Chimbote");
        peru.add("Huancayo");
        peru.add("Tacna");
        peru.add("Juliaca");
        peru.add("Ica");
        peru.add("Cajamarca");
        peru.add("Pucallpa");
        peru.add("Sullana");
        peru.add("Ayacucho");
        peru.add("Chincha");
        peru.add("Huánuco");
        peru.add("Huacho");
        peru.add("Tarapoto");
        peru.add("Puno");
        peru.add("Paita");
        peru.add("Huaraz");
        peru.add("Tumbes");
        peru.add("Pisco");
        peru.add("Huaral");
        peru.add("Jaén");
        peru.add("Moyobamba");
        peru.add("San Vicente de Cañete");
        peru.add("Puerto Maldonado");
        peru.add("Catacaos");
        peru.add("Moquegua");
        peru.add("Cerro de Pasco");
        peru.add("Barranca");
        peru.add("Yurimaguas");
        peru.add("Chancay");
        peru.add("Andahuaylas");
        peru.add("Ilo");
        peru.add("Talara");
        peru.add("Abancay");
        peru.add("Lambayeque");
        peru.add("Chulucanas");
        peru.add("Tingo María");
        peru.add("Sicuani");
        peru.add("Mala");
        peru.add("Huancavelica");
        peru.add("Ferreñafe");
        peru.add("Chepén");
        peru.add("Pacasmayo");
        peru.add("Tarma");
        peru.add("Sechura");
        peru.add("Guadalupe");
        // Index 52, the last element, so peru.size() returns 53 once the class is initialized.
        peru.add("Bagua Grande");

    }
}
