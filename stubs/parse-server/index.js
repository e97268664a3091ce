// Local stand-in for the ixneza app's Parse backend (not the real server).
// Express on 127.0.0.1:80: "/" answers 200 (reachability probes), Parse Server at /parse.
// Start it with start.sh, which sends stdout/stderr (the logs) to server.log.
// package.json pins router@2.2.0: parse-server 9.10.0 uses router/lib/layer, and router 2.3.0
// breaks its in-process calls from cloud code ("Cannot convert undefined or null to object").
// No ./logs files: Parse Server logs go to stdout, which start.sh sends to server.log.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname); // the files adapter keeps files under ./files

const server = new ParseServer({
  appId: 'ixneza',
  clientKey: 'ixneza-client-key',
  masterKey: 'ixneza-master-key',
  serverURL: 'http://localhost/parse',
  publicServerURL: 'http://localhost/parse', // file URLs; without it cloud code gets "undefined/files/..."
  databaseURI: process.env.DATABASE_URI || 'postgres://ixneza:ixneza@localhost:5432/ixneza',
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
  cloud: path.join(__dirname, 'cloud/main.js')
});

async function main() {
  await server.start();
  const app = express();
  app.get('/', (req, res) => res.send('ok'));
  app.use('/parse', server.app);
  app.listen(80, '127.0.0.1', () => console.log('listening on http://127.0.0.1:80/'));
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
