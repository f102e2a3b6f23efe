/*
 * Produces the configuration files an application needs from its metadata JSON and a configuration
 * message. updateConfigFiles reads the "config" section of the metadata, where each key that does
 * not start with "$" lists source/dest rules. It renders each source template through interpolate,
 * using values from the message's own "config" map, writes the result under dst, and then rebuilds
 * the event filter file from that map's "events" entry. copyConfigFiles, copy, move and create
 * place plain files, while createApplicationFile and createStartupFile write JSON descriptors.
 * Template-derived and startup paths go through resolveWithin, and the class holds no state
 * besides its logger.
 */
package com.lanretro.dx.launcher;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.ConditionHelper;
import com.lanretro.lib.parser.Parser;
import com.lanretro.lib.util.F;
import com.lanretro.lib.util.Files;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.util.app.InvalidConfigException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class responsible for creating configuration files
 */
final class Config
{
   private static final Logger logger = LoggerFactory.getLogger( Config.class );

   /**
    * Key of the section that holds template rules in the metadata file and the values that fill
    * them in the message; createStartupFile drops it from the copied metadata, and interpolate
    * keeps it out of the dotted message entries.
    */
   static final String Config = "config";
   static final String Application = "application";

   /**
    * Key inside the message's config map whose map, with "when", "include" and "exclude",
    * createFilter turns into etc/filters.json.
    */
   private static final String EventSource = "events";

   /**
    * Metadata JSON read from the source directory; resolveMetadataPath may substitute ".default"
    * for the default application.
    */
   static final String MetadataFilename = ".metadata";
   static final String Source = "source";
   static final String Dest = "dest";
   static final String ExcludeList = "exclude";

   /**
    * These keys start with "$", so updateConfigFiles never treats them as template keys;
    * copyConfigFiles reads the "$copy" list.
    */
   static final String Create = "$create";
   static final String Move = "$move";
   static final String Copy = "$copy";
   static final String Overwrite = "overwrite";

   static final String Home = "home";
   static final String Download = "download";

   //-----------------------------------------------------------------------------------------------------------------
   // Files and Filenames

   private static final String EtcDir = "etc";
   private static final String FilterFile = EtcDir + File.separator + "filters.json";
   static final String AppFile = EtcDir + File.separator + "application.json";

   private Config() {}

   //-----------------------------------------------------------------------------------------------------------------
   // Public methods

   static void createApplicationFile( Path src, Path dst, String uuid, Message message )
      throws InvalidConfigException
   {
      if( logger.isDebugEnabled() )
      {
         logger.debug( "createApplicationFile src: {}, dst: {}, uuid: {}, message: {}", src, dst, uuid, message );
      }

      Path meta = src.resolve( MetadataFilename );
      // AppFile is relative, so the descriptor lands at dst/etc/application.json, and
      // writeConfigFile creates dst/etc if needed.
      Path path = dst.resolve( AppFile );

      if( logger.isInfoEnabled() )
      {
         logger.info( "createApplicationFile create application file: {} -> {}", meta, path );
      }

      try
      {
         // Produces JSON like {"application":{"name":..,"uuid":..,"path":..}}; an IOException from
         // formatting or writing becomes InvalidConfigException naming the target path.
         Map<String, Object> data = Maps.b()
            .p( Application, Maps.b()
               .p( "name", message.get( "name" ) )
               .p( "uuid", uuid )
               .p( "path", message.get( "path" ) )
            );

         writeConfigFile( path, Json.format( data ));
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( "Unable to create the application file: " + path, e );
      }
   }

   static void createStartupFile( Path src, Path dst, String uuid, Message message )
      throws InvalidConfigException
   {
      if( logger.isDebugEnabled() )
      {
         logger.debug( "createStartupFile src: {}, dst: {}, uuid: {}, message: {}", src, dst, uuid, message );
      }

      Path meta = src.resolve( MetadataFilename );
      // The startup file goes beside dst, not inside it: for dst /apps/x and uuid abc it is
      // /apps/abc.json, and resolveWithin rejects a uuid such as "../abc" that normalizes outside
      // /apps.
      Path startup = resolveWithin( dst.getParent(), uuid + ".json" );

      if( logger.isInfoEnabled() )
      {
         logger.info( "createStartupFile create startup file: {} -> {}", meta, startup );
      }

      try
      {
         // The startup file starts as a copy of the whole metadata; removing "config" keeps the
         // template rules out of it.
         Map<String, Object> data = Files.readJson( meta );
         data.remove( Config );

         Maps.put( data, "name", message.get( "name" ) );
         Maps.put( data, "desc", message.get( "desc" ) );
         // enabled falls back to false when the message does not carry it, so the startup file is
         // disabled unless the message enables it.
         Maps.put( data, "enabled", message.get( "enabled", Boolean.FALSE ) );

         writeConfigFile( startup, Json.format( data ) );
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( "Unable to create the startup file", e );
      }
   }

   static void updateConfigFiles( Path src, Path dst, Map<String, Object> message )
      throws InvalidConfigException
   {
      if( logger.isDebugEnabled() )
      {
         logger.debug( "updateConfigFiles src: {}, dst: {}, message: {}", src, dst, message );
      }

      try
      {
         // A message without "uuid" is treated as the default application, which lets
         // resolveMetadataPath prefer a ".default" metadata file.
         Path meta = resolveMetadataPath( src, message.getOrDefault( "uuid", "default" ) );

         Map<String, Object> metadata = Files.readJson( meta );
         // The "config" section maps each template key to a list of rules, each with "source" and
         // "dest"; metadata without it writes no templates and no filter.
         Map<String, Object> map = (Map<String, Object>)metadata.get( Config );

         if( map != null )
         {
            // Get the container configuration
            Map<String, Object> config = config( message );

            // Loop through the template keys and process the files
            for( Map.Entry<String, Object> entry : map.entrySet() )
            {
               String name = entry.getKey();

               // Keys beginning with "$" are not template bindings and are skipped; "$copy" is
               // read by copyConfigFiles instead.
               if( !name.startsWith( "$" ) )
               {
                  Collection<Map<String, String>> rules = Message.cast( entry.getValue() );

                  for( Map<String, String> rule : rules )
                  {
                     if( logger.isInfoEnabled() )
                     {
                        logger.info( "updateConfigFiles key: {} -> rule: {}", name, rule );
                     }

                     // The key "." binds the rules to the whole message config map, so those
                     // templates can read every config value; any other key selects one entry of
                     // it.
                     Object value = name.equals( "." ) ? config : config.get( name );

                     // A map value supplies both the interpolation values and an "enabled" switch;
                     // a missing "enabled" counts as true, while any value other than Boolean
                     // true, including the string "true", deletes the destination instead of
                     // rendering it.
                     if( value instanceof Map )
                     {
                        Map<String, Object> cfg = (Map<String, Object>)value;
                        // The rule's source and dest strings are interpolated as well, so dest
                        // "conf/#{name}.conf" with cfg {name: web} becomes dst/conf/web.conf; a
                        // path leaving its base throws InvalidConfigException and ends the whole
                        // update.
                        Path srcPath = resolveWithin( src, interpolate( rule.get( Source ), cfg, message ) );
                        Path dstPath = resolveWithin( dst, interpolate( rule.get( Dest ), cfg, message ) );

                        if( logger.isInfoEnabled() )
                        {
                           logger.info( "updateConfigFiles srcPath: {} -> dstPath: {}", srcPath, dstPath );
                        }

                        if( Boolean.TRUE.equals( cfg.getOrDefault( "enabled", Boolean.TRUE ) ) )
                        {
                           String srcData = Files.readFile( srcPath );
                           writeConfigFile( dstPath, interpolate( srcData, cfg, message ) );
                        }
                        else if( java.nio.file.Files.deleteIfExists( dstPath ) && logger.isInfoEnabled() )
                        {
                           logger.info( "updateConfigFiles deleted: {}", dstPath );
                        }
                     }
                     else
                     if( value != null )
                     {
                        // A scalar value is wrapped as a one-entry map under its own key, so for
                        // key "port" with value 8080 the template reads it as #{port}; scalar
                        // rules have no "enabled" switch and are always rendered.
                        Map<String, Object> cfg = Maps.create( name, value );
                        Path srcPath = resolveWithin( src, interpolate( rule.get( Source ), cfg, message ) );
                        Path dstPath = resolveWithin( dst, interpolate( rule.get( Dest ), cfg, message ) );

                        if( logger.isInfoEnabled() )
                        {
                           logger.info( "updateConfigFiles srcPath: {} -> dstPath: {}", srcPath, dstPath );
                        }

                        String srcData = Files.readFile( srcPath );
                        writeConfigFile( dstPath, interpolate( srcData, cfg, message ) );
                     }
                     else
                     {
                        // A key missing from the message config skips its rules with a warning
                        // rather than failing the update.
                        logger.warn( "updateConfigFiles missing configuration property: {}", name );
                     }
                  }
               }
            }
            // Runs once per update, after all templates, and only when the metadata has a config
            // section.
            createFilter( dst, config );
         }
         else
         if( logger.isInfoEnabled() )
         {
            logger.info( "updateConfigFiles no config in: {}", meta );
         }
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( "Invalid configuration", e );
      }
   }

   private static Path resolveMetadataPath( Path src, Object uuid )
   {
      // Only the uuid "default" looks for a ".default" file; when it is absent, or for any other
      // uuid, the normal ".metadata" is used.
      if( Launcher.DefaultApplication.equals( uuid ) )
      {
         Path meta = src.resolve( ".default" );

         if( java.nio.file.Files.exists( meta ) )
         {
            logger.info( "updateConfigFiles using default: {}", meta );
            return meta;
         }
      }

      return src.resolve( MetadataFilename );
   }

   /**
    * Executes the "$copy" list of the metadata's config section, resolving each rule's source and
    * dest against src and dst and passing its exclude list and overwrite flag to copy; a missing
    * or empty list does nothing.
    */
   static void copyConfigFiles( Path src, Path dst )
      throws InvalidConfigException
   {
      try
      {
         Path meta = src.resolve( MetadataFilename );
         Map<String, Object> metadata = Files.readJson( meta );
         Map<String, Object> map = (Map<String, Object>)metadata.get( Config );

         if( map != null )
         {
            Collection<Map<String, Object>> files = (Collection<Map<String, Object>>)map.get( Copy );

            if( !Lists.isEmpty( files ) )
            {
               for( Map<String, Object> rule : files )
               {
                  copy( src.resolve( (String)rule.get( Source ) ), dst.resolve( (String)rule.get( Dest ) ),
                        (Collection<String>)rule.get( ExcludeList ), Boolean.TRUE.equals( rule.get( Overwrite ) ) );
               }
            }
         }
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( "Invalid configuration", e );
      }
   }

   /**
    * Copies a file or a directory tree recursively, with names as exclusions matched by plain file
    * name at every level: with names ["logs"], both src/logs and src/a/logs are skipped. A src
    * that is neither a regular file nor a directory, such as a missing path, is skipped silently.
    */
   static void copy( Path src, Path dst, Collection<String> names, boolean overwrite )
      throws InvalidConfigException
   {
      if( logger.isInfoEnabled() )
      {
         logger.info( "copy src: {}, dst: {}, names: {}, overwrite: {}", src, dst, names, overwrite );
      }

      try
      {
         if( java.nio.file.Files.isRegularFile( src ) )
         {
            if( logger.isInfoEnabled() )
            {
               logger.info( "copy file: {} -> {}", src, dst );
            }

            ensureParentPath( dst );

            // Without overwrite an existing destination is kept and only logged, so repeated runs
            // leave locally changed files in place.
            if( overwrite )
            {
               java.nio.file.Files.copy( src, dst, StandardCopyOption.REPLACE_EXISTING );
            }
            else
            if( !java.nio.file.Files.exists( dst ) )
            {
               java.nio.file.Files.copy( src, dst );
            }
            else
            if( logger.isInfoEnabled() )
            {
               logger.info( "destination file {} already exists", dst );
            }
         }
         else
         if( java.nio.file.Files.isDirectory( src ) )
         {
            if( logger.isInfoEnabled() )
            {
               logger.info( "copy folder: {} -> {}", src, dst );
            }

            try( DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream( src ) )
            {
               if( Lists.isEmpty( names ) )
               {
                  for( Path p : stream )
                  {
                     Path name = p.getFileName();
                     // Directories at dst are created only through ensureParentPath when a file is
                     // copied into them, so an empty source directory produces nothing at dst.
                     copy( src.resolve( name ), dst.resolve( name ), names, overwrite );
                  }
               }
               else
               {
                  for( Path p : stream )
                  {
                     Path name = p.getFileName();

                     if( !names.contains( name.toString() ) )
                     {
                        copy( src.resolve( name ), dst.resolve( name ), names, overwrite );
                     }
                  }
               }
            }
            catch( DirectoryIteratorException ex )
            {
               // Errors during iteration arrive wrapped; rethrowing the IOException cause lets the
               // outer catch report them as InvalidConfigException for this src and dst.
               throw ex.getCause();
            }
         }
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( String.format( "Unable to copy %s -> %s", src, dst ), e );
      }
   }

   /**
    * Moves one path after creating dst's parent; with overwrite false an existing dst is left
    * alone and src stays where it was.
    */
   static void move( Path src, Path dst, boolean overwrite )
      throws InvalidConfigException
   {
      if( logger.isInfoEnabled() )
      {
         logger.info( "move src: {}, dst: {}, overwrite: {}", src, dst, overwrite );
      }

      try
      {
         if( logger.isInfoEnabled() )
         {
            logger.info( "move {} -> {}", src, dst );
         }

         ensureParentPath( dst );

         if( overwrite )
         {
            java.nio.file.Files.move( src, dst, StandardCopyOption.REPLACE_EXISTING );
         }
         else
         if( !java.nio.file.Files.exists( dst ) )
         {
            java.nio.file.Files.move( src, dst );
         }
         else
         if( logger.isInfoEnabled() )
         {
            logger.info( "destination file {} already exists", dst );
         }
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( String.format( "Unable to move %s -> %s", src, dst ), e );
      }
   }

   /**
    * Writes data as JSON bytes to dst; with overwrite the file is created or truncated, otherwise
    * an existing file is kept and only logged.
    */
   static void create( Path dst, Object data, boolean overwrite )
      throws InvalidConfigException
   {
      if( logger.isInfoEnabled() )
      {
         logger.info( "create file: {}, overwrite: {}", dst, overwrite );
      }

      try
      {
         ensureParentPath( dst );

         if( overwrite )
         {
            java.nio.file.Files.write( dst, Json.toBytes( data ), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );
         }
         else
         if( !java.nio.file.Files.exists( dst ) )
         {
            java.nio.file.Files.write( dst, Json.toBytes( data ), StandardOpenOption.CREATE_NEW );
         }
         else
         if( logger.isInfoEnabled() )
         {
            logger.info( "destination file {} already exists", dst );
         }
      }
      catch( IOException e )
      {
         throw new InvalidConfigException( "Unable to create file: " + dst, e );
      }
   }

   /**
    * Deletes a directory tree and returns true; it returns false, deleting nothing, when path is
    * not a directory, which includes a missing path or a regular file.
    */
   static boolean deleteDirectory( Path path )
      throws IOException
   {
      if( java.nio.file.Files.isDirectory( path ) )
      {
         try
         {
            if( logger.isInfoEnabled() )
            {
               logger.info( "delete directory: {}", path );
            }

            // The walk is depth-first: each file is deleted as it is visited and each directory
            // after its contents, so it is empty when its own delete runs; any failure stops the
            // walk and is rethrown with the root path.
            java.nio.file.Files.walkFileTree( path, new SimpleFileVisitor<Path>()
            {
               @Override
               public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
               {
                  java.nio.file.Files.delete( file );
                  return FileVisitResult.CONTINUE;
               }

               @Override
               public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
               {
                  java.nio.file.Files.delete( dir );
                  return FileVisitResult.CONTINUE;
               }
            } );

            return true;
         }
         catch( IOException e )
         {
            throw new IOException( "Unable to delete directory: " + path, e );
         }
      }

      return false;
   }

   //-----------------------------------------------------------------------------------------------------------------
   // Private methods

   private static void createFilter( Path dst, Map<String, Object> configs )
      throws IOException
   {
      if( logger.isInfoEnabled() )
      {
         logger.info( "create filter dst: {}, configs: {}", dst, configs );
      }

      Map<String, Object> filter = new HashMap<>();
      // The filter comes from the message config's "events" map; with no such map, or an empty
      // one, the filter stays empty.
      Map<String, Object> config = (Map<String, Object>)configs.get( EventSource );

      if( !Maps.isEmpty( config ) )
      {
         String when = value( config, "when" );

         if( !Strings.isEmpty( when ) )
         {
            // ConditionHelper turns the configured "when" text into a rule expression; a null
            // result drops the condition, and a non-null one is parsed before it is stored, so a
            // rejected expression never reaches the filter file.
            String exp = ConditionHelper.expression( when );

            if( exp != null )
            {
               // Validate the rule expression
               Parser.parse( exp );
               filter.put( "when", exp );
            }
         }

         // include and exclude are copied only when non-empty, giving a file like
         // {"when":..,"include":[..],"exclude":[..]} with absent parts left out.
         Collection<String> include = value( config, "include" );

         if( !Lists.isEmpty( include ) )
         {
            filter.put( "include", include );
         }

         Collection<String> exclude = value( config, "exclude" );

         if( !Lists.isEmpty( exclude ) )
         {
            filter.put( "exclude", exclude );
         }
      }

      Path path = dst.resolve( FilterFile );

      // An empty filter deletes any existing etc/filters.json, so a previously written filter does
      // not remain in force.
      if( filter.isEmpty() )
      {
         if( logger.isInfoEnabled() )
         {
            logger.info( "no filters: {}", path );
         }

         if( java.nio.file.Files.deleteIfExists( path ) && logger.isInfoEnabled() )
         {
            logger.info( "deleted filter: {}", path );
         }
      }
      else
      {
         // Write the filter file
         writeConfigFile( path, Json.format( filter ) );

         if( logger.isInfoEnabled() )
         {
            logger.info( "created a new filter: {}", path );
         }
      }
   }

   /**
    * Returns the message's "config" map, the values that templates and the filter are built from.
    */
   private static Map<String, Object> config( Map<String, Object> message )
   {
      return (Map<String, Object>)message.get( Config );
   }

   /**
    * The unchecked cast is erased at runtime, so a value of the wrong type fails with
    * ClassCastException at the caller's assignment, not here.
    */
   private static <T> T value( Map<String, Object> config, String name )
   {
      return (T)config.get( name );
   }

   /**
    * Writes data as UTF-8 after creating missing parent directories; Files.write with no options
    * creates the file or truncates an existing one.
    */
   private static void writeConfigFile( Path path, String data )
      throws IOException
   {
      ensureParentPath( path );
      java.nio.file.Files.write( path, data.getBytes( StandardCharsets.UTF_8 ) );
   }

   /**
    * Resolves other against base and rejects results outside it after normalization: for base
    * /app, "conf/a.xml" gives /app/conf/a.xml, while "../etc/x" normalizes to /etc/x and throws.
    * Path.startsWith compares whole name elements, so /app2 does not count as inside /app.
    */
   private static Path resolveWithin( Path base, String other )
      throws InvalidConfigException
   {
      Path root = base.normalize();
      Path path = root.resolve( other ).normalize();
      // An empty base has no root to compare against, so that case instead accepts any relative
      // path that does not begin with "..".
      boolean inside = root.toString().isEmpty()
         ? !path.isAbsolute() && !path.startsWith( ".." )
         : path.startsWith( root );

      if( !inside )
      {
         throw new InvalidConfigException( "Path is outside of " + base + ": " + other );
      }

      return path;
   }

   /**
    * A destination's parent must exist before Files.copy, move or write; createDirectories does
    * nothing when it already exists.
    */
   private static void ensureParentPath( Path path )
      throws IOException
   {
      java.nio.file.Files.createDirectories( path.getParent() );
   }

   //-----------------------------------------------------------------------------------------------------------------
   // String superpower

   private static void jsonAppendCodePoint( StringBuilder sb, int codePoint )
   {
      // Code points below 32, from 128 to 159, and from 8192 to 8447 are written as escapes;
      // everything else is copied, with backslash and double quote prefixed by a backslash.
      if( codePoint < 32 || (codePoint >= 128 && codePoint < 160) || (codePoint >= 8192 && codePoint < 8448) )
      {
         switch( codePoint )
         {
            case '\b':
               sb.append( "\\b" );
               break;
            case '\f':
               sb.append( "\\f" );
               break;
            case '\n':
               sb.append( "\\n" );
               break;
            case '\r':
               sb.append( "\\r" );
               break;
            case '\t':
               sb.append( "\\t" );
               break;
            default:
               String t = "000" + Integer.toHexString( codePoint );
               sb.append( "\\u" ).append( t.substring( t.length() - 4 ) );
               break;
         }
      }
      else
      {
         // Escape
         if( codePoint == '\\' || codePoint == '\"' )
         {
            sb.append( '\\' );
         }

         sb.appendCodePoint( codePoint );
      }
   }

   /**
    * Escapes string for JSON
    *
    * @param s
    *           String value to escape.
    * @return Escaped String.
    */
   private static String jsonEscapeString( String s )
   {
      if( Strings.isEmpty( s ) )
      {
         return "";
      }

      StringBuilder sb = new StringBuilder();
      s.codePoints().forEach( codePoint -> jsonAppendCodePoint( sb, codePoint ) );

      return sb.toString();
   }

   private static void xmlAppendCodePoint( StringBuilder sb, int codePoint )
   {
      // Replaces the five characters that have predefined XML entities, so the value can sit in
      // element text and in single- or double-quoted attributes.
      switch( codePoint )
      {
         case '<':
            sb.append( "&lt;" );
            break;
         case '>':
            sb.append( "&gt;" );
            break;
         case '\"':
            sb.append( "&quot;" );
            break;
         case '&':
            sb.append( "&amp;" );
            break;
         case '\'':
            sb.append( "&apos;" );
            break;
         default:
            sb.appendCodePoint( codePoint );
            break;
      }
   }

   /**
    * Escapes string for XML
    *
    * @param s
    *           String value to escape
    * @return Escaped String
    */
   private static String xmlEscapeString( String s )
   {
      if( Strings.isEmpty( s ) )
      {
         return "";
      }

      StringBuilder sb = new StringBuilder();
      s.codePoints().forEach( codePoint -> xmlAppendCodePoint( sb, codePoint ) );

      return sb.toString();
   }

   /**
    * Replaces each #{key} or #{key;directive} in str with the looked-up value: for "port=#{port}"
    * and a lookup giving 8080 the result is "port=8080". Text outside markers is copied unchanged,
    * an unclosed "#{" throws IllegalArgumentException, and empty input comes back as is.
    */
   private static String interpolate( String str, F<String, Object> lookup )
   {
      Objects.requireNonNull( lookup, "map" );

      // Handle null
      if( Strings.isEmpty( str ) )
      {
         return str;
      }

      final StringBuilder buf = new StringBuilder( str.length() );
      int last = 0;
      int pos = str.indexOf( "#{" );

      while( pos >= 0 )
      {
         // The first "}" after the marker closes it, so a key or directive cannot contain "}".
         int end = str.indexOf( '}', pos );

         if( end < 0 )
         {
            throw new IllegalArgumentException( "Invalid input format" );
         }

         // Perform variable replacement
         if( pos > 0 )
         {
            buf.append( str, last, pos );
         }

         // Check for format directive
         String keyPlus = str.substring( pos + "#{".length(), end );
         // Only the first two parts after splitting on ";" are used, the key and an optional
         // directive, each trimmed.
         String[] keySplit = keyPlus.split( ";" );

         // split drops trailing empty strings, so a body of only semicolons such as "#{;}" yields
         // no parts and ends substitution here.
         if( keySplit.length == 0 )
         {
            break;
         }

         String key = keySplit[0].trim();
         Object value = lookup.apply( key );

         if( keySplit.length > 1 )
         {
            String directive = keySplit[1].trim();

            // For a null value, "string", "blank_on_null", "json_string" and "xml_string" write
            // nothing, "json" writes whatever Json.toString returns, and an unknown directive logs
            // a warning and appends the value as if none were given.
            switch( directive )
            {
               case "blank_on_null":
               case "string":
                  if( value != null )
                  {
                     buf.append( value );
                  }
                  break;

               case "json":
                  buf.append( Json.toString( value ) );
                  break;

               case "json_string":
                  if( value != null )
                  {
                     buf.append( jsonEscapeString( value.toString() ) );
                  }
                  break;

               case "path.name":
                  // Keeps only the last path element, so "/opt/app/run.sh" becomes "run.sh".
                  buf.append( Paths.get( value.toString() ).getFileName() );
                  break;

               case "xml_string":
                  if( value != null )
                  {
                     buf.append( xmlEscapeString( value.toString() ) );
                  }
                  break;

               default:
                  logger.warn( "Unknown directive {} in format string: {}", Strings.doubleQuote( directive ), str );
                  buf.append( value );
                  break;
            }
         }
         else
         {
            // Without a directive, StringBuilder.append writes a null value as the text "null".
            buf.append( value );
         }

         // Scanning resumes after the closing brace, so inserted values are never themselves
         // scanned for markers.
         last = end + 1;
         pos = str.indexOf( "#{", last );
      }

      if( last < str.length() )
      {
         buf.append( str.substring( last ) );
      }

      return buf.toString();
   }

   /**
    * Looks keys up in values through Maps.getNestedLenient.
    */
   static String interpolate( String str, Map<String, Object> values )
   {
      return interpolate( str, key -> Maps.getNestedLenient( values, key ) );
   }

   /**
    * Builds the lookup used by updateConfigFiles: cfg entries keep their names and each message
    * entry except "config" is added with a leading dot, so cfg {port: 80} and message {name: web}
    * give a map holding "port" and ".name".
    */
   private static String interpolate( String str, Map<String,Object> cfg, Map<String,Object> msg )
   {
      // Create a new map we can modify
      Map<String, Object> map = new HashMap<>( cfg );

      // Copy the message to the new map. We cannot modify the message
      msg.forEach( (name,value) ->
      {
         if( !Config.equals( name ) )
         {
            // The dot prefix keeps message entries apart from cfg keys of the same name.
            map.put( "." + name, value );
         }
      });

      // cfg and the message are left unmodified; only the copy is extended.
      return interpolate( str, map );
   }
}
