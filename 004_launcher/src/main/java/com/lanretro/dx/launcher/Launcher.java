package com.lanretro.dx.launcher;

import com.lanretro.lib.crypto.CryptoHelp;
import com.lanretro.lib.crypto.DecryptionException;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Strings;
import com.lanretro.util.app.InvalidConfigException;
import com.zaxxer.nuprocess.NuProcessBuilder;
import com.zaxxer.nuprocess.NuProcessHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class responsible for all the application start operations
 */
final class Launcher
{
   private static final Logger logger = LoggerFactory.getLogger( Launcher.class );

   static final String CommandLine = "cmd_line";
   static final String SingletonApplication = "singleton";
   static final String AppHomeDir = "home";
   static final String DefaultApplication = "default";

   /**
    * Name of the file containing the environment variable list.
    * It is located in the application work directory.
    */
   private static final String EnvFile = "environment.json";

   private Launcher() {}

   //-----------------------------------------------------------------------------------------------------------------
   // Public methods

   static void start( Path dir, Settings config, ProcessHandler.StateConsumer consumer ) throws InvalidConfigException
   {
      if( logger.isDebugEnabled() )
      {
         logger.debug( "start - Starting application: {}, config: {}", dir, config );
      }

      // Get the configuration from the message
      String uuid = config.getString( "uuid" );

      // The default application runs from home. Any other uuid names a subdirectory that must stay
      // inside dir.
      Path work = DefaultApplication.equals( uuid ) ? dir.resolve( AppHomeDir ) : resolveWithin( dir, uuid );

      if( logger.isInfoEnabled() )
      {
         logger.info( "start - Work directory: {}", work );
      }

      // Ensure the work directory exists before continuing
      if( Files.isDirectory( work ) )
      {
         // Resolve the application start up arguments
         List<String> cmd = resolve( dir, config.get( CommandLine ) );

         // Create the process builder and provide the class that implements lifecycle methods
         NuProcessBuilder builder = new NuProcessBuilder( new ProcessHandler( config, consumer ), cmd );

         // Add any environment variables to the builder
         Path envFile = work.resolve( EnvFile );

         if( Files.exists( envFile ) )
         {
            try
            {
               // The environment file may be encrypted. Read or decrypt failures stop the launch
               // before any process is started.
               builder.environment().putAll( CryptoHelp.readEnvFile( envFile ) );
            }
            catch( IOException e )
            {
               String error = "Invalid environment file: " + envFile;
               logger.error( error, e );
               throw new InvalidConfigException( error );
            }
            catch( DecryptionException e )
            {
               String error = "Failed to decrypt: " + envFile;
               logger.error( error, e );
               throw new InvalidConfigException( error );
            }

            if( logger.isTraceEnabled() )
            {
               logger.trace( "start - environment: {}", builder.environment() );
            }
         }

         // The process only starts when the work directory exists. Otherwise an
         // InvalidConfigException is thrown.
         builder.setCwd( work );

         // Start the program to launch the application. Let the implementation of NuProcessHandler
         // handle lifecycle events
         builder.start();
      }
      else
      {
         logger.error( "Invalid work directory: {}", dir );
         throw new InvalidConfigException( "Invalid work directory: " + dir );
      }
   }

   private static Path resolveWithin( Path base, String other )
      throws InvalidConfigException
   {
      Path root = base.normalize();
      Path path = root.resolve( other ).normalize();
      boolean inside = root.toString().isEmpty()
         ? !path.isAbsolute() && !path.startsWith( ".." )
         : path.startsWith( root );

      if( !inside )
      {
         throw new InvalidConfigException( "Invalid work directory: " + other );
      }

      return path;
   }

   static void run_cmd( Path work, List<String> cmd, NuProcessHandler handler )
   {
      run_cmd( work, cmd, null, handler );
   }

   /**
    * Unlike start, a missing work directory throws IllegalArgumentException, and a null env keeps
    * the inherited environment.
    */
   static void run_cmd( Path work, List<String> cmd, Map<String,String> env, NuProcessHandler handler )
   {
      if( logger.isInfoEnabled() )
      {
         logger.info( "run command: {}, work directory: {}", cmd, work );
      }

      if( Files.isDirectory( work ) )
      {
         // Create the process builder and provide the class that implements lifecycle methods
         NuProcessBuilder builder = new NuProcessBuilder( handler, cmd );
         builder.setCwd( work );

         if( env != null )
         {
            builder.environment().putAll( env );
         }

         builder.start();
      }
      else
      {
         logger.error( "Invalid work directory: {}", work );
         throw new IllegalArgumentException( "Invalid work directory: " + work );
      }
   }

   //-----------------------------------------------------------------------------------------------------------------
   // Resolve application arguments with environment variables

   private static List<String> resolve( Path dir, List<String> args )
      throws InvalidConfigException
   {
      // ${NAME} placeholders in arguments are filled from the launcher's environment. Unknown
      // names are left as literal ${NAME}.
      Map<String, ?> env = System.getenv();

      List<String> list = args.stream()
         .map( arg -> Strings.format( arg, env, (name,value) ->
            value != null ? value.toString() : String.format( "${%s}", name ) ) )
         .collect( Collectors.toList() );

      if( logger.isTraceEnabled() )
      {
         logger.trace( "resolve - dir: {}", dir );
         logger.trace( "resolve - args: {}", args );
         logger.trace( "resolve - args with environment variable replacement: {}", list );
      }

      if( logger.isInfoEnabled() )
      {
         logger.info( "resolve - Application start cmd: {}", String.join( " ", list ) );
      }

      // The first element is the application name. Make sure it is executable
      String cmd = list.get( 0 );
      // The command is looked up relative to dir first and then under home. Only the first element
      // is rewritten to the path where it was found, and the remaining arguments are kept.
      if( Files.isExecutable( dir.resolve( cmd ) ) )
      {
         list.set( 0, dir.resolve( cmd ).toString() );
         return list;
      }
      else
      {
         // check which is location home directory
         Path file = dir.resolve( AppHomeDir ).resolve( cmd );
         if( Files.isExecutable( file ) )
         {
            // get the application from home directory
            int size = list.size();
            List<String> commands = new ArrayList<>( size );

            commands.add( file.toString() );

            for( int i = 1; i < size; i++ )
            {
               commands.add( list.get( i ) );
            }

            return commands;
         }
         else
         {
            logger.error( "Invalid command: {}", cmd );
            throw new InvalidConfigException( "Invalid command" );
         }
      }
   }
}
